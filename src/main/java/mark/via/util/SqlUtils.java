/*
 * Builds SQL pieces: a placeholder list for IN clauses, and the two URL spellings used as
 * selection arguments.
 */
package mark.via.util;

public final class SqlUtils {
    private SqlUtils() {
    }

    /**
     * "(?,?,?)" with n placeholders, for use after "in".
     */
    public static String placeholders(int n) {
        // The capacity n*2+1 is the exact length: n=3 gives "(?,?,?)", which is seven characters,
        // and n=0 gives "()".
        StringBuilder sb = new StringBuilder(n * 2 + 1).append('(');
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.append(')').toString();
    }

    /**
     * The spellings of a URL that count as the same bookmark: as given, and with the trailing
     * slash added or removed.
     */
    public static String[] urlSelectionArgs(String url) {
        // Example: "a.b/" gives {"a.b/", "a.b"}, and "a.b" gives {"a.b", "a.b/"}.
        String other = url.endsWith("/") ? url.substring(0, url.length() - 1) : url + "/";
        return new String[]{url, other};
    }
}
