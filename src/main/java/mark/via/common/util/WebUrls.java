/*
 * Classifies URL strings by scheme using the platform's URLUtil checks; null is never a web URL.
 */
package mark.via.common.util;

import android.webkit.URLUtil;

/**
 * URL kinds the web clients tell apart.
 */
public final class WebUrls {
    private WebUrls() {
    }

    /**
     * True for http and https URLs, the only ones that get their own tab entry.
     */
    public static boolean isWebUrl(String url) {
        return url != null && (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url));
    }
}
