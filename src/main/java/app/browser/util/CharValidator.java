package app.browser.util;

import java.util.Arrays;

/**
 * Character validation using bitmasks
 */
public class CharValidator {

    public static boolean hasOnlyAllowedChars(String url, int which) {
        return hasOnlyAllowedCharsExcept(url, which, null);
    }

    public static boolean isAsciiLetter(int ch) {
        return ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z';
    }

    public static boolean isAsciiDigit(int ch) {
        return ch >= '0' && ch <= '9';
    }

    public static boolean isHexDigit(int ch) {
        return isAsciiDigit(ch) || ch >= 'a' && ch <= 'f' || ch >= 'A' && ch <= 'F';
    }

    /**
     * Run a sanity check to make sure that
     * the url only contains allowed characters
     *
     * @param url the url to check
     * @param flags allowed characters, bitmask combination (1 letters, 2 digits, 4 hex digits)
     * @param exceptions further allowed code points, may be null
     */
    public static boolean hasOnlyAllowedCharsExcept(String url, int flags, int[] exceptions) {
        if (url != null) {
            int length = url.length();
            if (length > 0 && flags != 0) {
                if (exceptions != null && exceptions.length > 1) {
                    // The exceptions array is sorted in place so binarySearch can find each code
                    // point; the caller's array is reordered by this call.
                    Arrays.sort(exceptions);
                }
                // Steps by code point, not by char, so a surrogate pair is tested once as a whole
                // against the exceptions.
                for (int offset = 0; offset < length; ) {
                    int ch = Character.codePointAt(url, offset);
                    if ((flags & 1) != 0 && isAsciiLetter(ch)
                            || (flags & 2) != 0 && isAsciiDigit(ch)
                            || (flags & 4) != 0 && isHexDigit(ch)
                            || exceptions != null && Arrays.binarySearch(exceptions, ch) >= 0) {
                        offset += Character.charCount(ch);
                        continue;
                    }
                    return false;
                }
                return true;
            }
        }
        // Null input, empty input and zero flags all give false, so an empty string never passes.
        return false;
    }
}
