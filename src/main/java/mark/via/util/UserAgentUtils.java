package mark.via.util;

/**
 * Builds the user agent string a WebView is given.
 */
public final class UserAgentUtils {
    private UserAgentUtils() {
    }

    /**
     * mode -1 means no agent of its own: the WebView default is used. Other modes (-999 is the
     * custom one) use ua, which the caller has already resolved (falling back to the default).
     * With desktop set, the mobile platform and the "Mobile" token are replaced so sites serve
     * their desktop pages.
     */
    public static String buildUserAgent(int mode, String ua, String defaultUa, boolean desktop) {
        String result = (mode == -1 || ua == null || ua.isEmpty()) ? defaultUa : ua;
        if (!desktop || result == null) {
            return result;
        }
        int start = result.indexOf('(');
        int end = result.indexOf(')', start + 1);
        if (start >= 0 && end > start) {
            result = result.substring(0, start + 1) + "X11; Linux x86_64" + result.substring(end);
        }
        return result.replace(" Mobile Safari/", " Safari/").replace(" Mobile/", "/").replace(" Mobile", "");
    }
}
