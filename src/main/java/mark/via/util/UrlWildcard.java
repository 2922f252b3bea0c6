/*
 * Tests whether a URL contains a match for a pattern in which '*' stands for any run of
 * characters, none included, and every other character must match exactly, case-sensitively.
 */
package mark.via.util;

public class UrlWildcard {

    private static boolean matchPattern(String pattern, String content) {
        int pIdx = 0, cIdx = 0;
        // pIdxTmp holds the last star seen and cIdxTmp where its match began; -1 means none yet.
        // "a*c" on "abc": the star first matches nothing, 'c' fails on 'b', so the star takes 'b'
        // and 'c' then matches.
        int pIdxTmp = -1, cIdxTmp = -1;
        while (cIdx < content.length()) {
            if (pIdx < pattern.length() &&
                    pattern.charAt(pIdx) == content.charAt(cIdx)) {
                pIdx++;
                cIdx++;
            } else if (pIdx < pattern.length() &&
                    pattern.charAt(pIdx) == '*') {
                pIdxTmp = pIdx;
                cIdxTmp = cIdx;
                pIdx++;
            } else if (pIdxTmp == -1) {
                return false;
            } else {
                // Backtrack: let the last '*' swallow one more character
                pIdx = pIdxTmp + 1;
                cIdx = cIdxTmp + 1;
                cIdxTmp = cIdx;
            }
        }
        // Content is used up; only trailing stars may be left.
        while ( pIdx < pattern.length() &&
                pattern.charAt(pIdx) == '*') {
            pIdx++;
        }
        return pIdx == pattern.length();
    }

    public static boolean matches(String pattern, String content) {
        if (pattern == null || pattern.isEmpty()) {
            // A null or empty pattern matches nothing; content must be non-null.
            return false;
        }
        if (pattern.charAt(0) != '*') {
            pattern = "*" + pattern;
        }
        if (pattern.charAt(pattern.length() - 1) != '*') {
            pattern += "*";
        }
        return matchPattern(pattern, content);
    }
}
