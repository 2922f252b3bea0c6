/*
 * Serves two parts of the browser's page handling: a request hook that answers ad-blocked requests
 * with an empty response and serves the hiding stylesheet itself, and a page hook that runs the
 * stylesheet linker and the page's user scripts. Both ask blocksAds, which reads the setting for
 * the page's host, so a site with blocking turned off gets neither blocked requests nor hiding
 * rules. The linker builds its link from location.origin, so the stylesheet request comes back
 * through intercept along with the page URL.
 */
package mark.via.browser;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import app.adblock.AdBlocker;
import app.browser.util.UrlUtils;
import app.browser.util.WebViewUtils;
import mark.via.backup2.SettingsApplier;
import mark.via.model.ConfigValue;
import mark.via.viewmodel.AppHolder;

/**
 * What the browser does to pages for ad blocking and user scripts: it answers blocked requests
 * with an empty body, serves the page's element-hiding stylesheet, and adds that stylesheet and
 * the matching user scripts to each page once.
 */
final class PageFilter {
    /**
     * The stylesheet each page links; its request never leaves the app.
     */
    static final String BLOCKER_CSS = "via_inject_blocker.css";
    /**
     * Appends a link element to head, falling back to the root element when the document has no
     * head yet.
     */
    private static final String LINK_BLOCKER_CSS = "(function(){var d=document,l=d.createElement('link');"
            + "l.rel='stylesheet';l.href=location.origin+'/" + BLOCKER_CSS + "';"
            + "(d.head||d.documentElement).appendChild(l);})();";

    private PageFilter() {
    }

    /**
     * Runs on the WebView's request threads. request is null below API 21.
     */
    static WebResourceResponse intercept(WebResourceRequest request, String url, String pageUrl) {
        AdBlocker adBlocker = AppHolder.getAdBlocker();
        // Checked before blocking, so the stylesheet is always answered locally; when blocking is
        // off for the page it is served empty rather than left to the network.
        if (url.endsWith(BLOCKER_CSS)) {
            String css = blocksAds(pageUrl) ? adBlocker.getHidingCss(UrlUtils.getHost(pageUrl, false)) : "";
            return new WebResourceResponse("text/css", "UTF-8", new ByteArrayInputStream(css.getBytes(StandardCharsets.UTF_8)));
        }
        boolean blocked = blocksAds(pageUrl) && (request != null
                ? adBlocker.shouldBlockRequest(request, pageUrl) : adBlocker.shouldBlockUrl(url, pageUrl));
        // Returning null lets the WebView load the request normally.
        return blocked ? AdBlocker.EMPTY_RESPONSE : null;
    }

    /**
     * Ad blocking on the page: the site's own setting when it has one, else the global one.
     */
    private static boolean blocksAds(String pageUrl) {
        ConfigValue site = AppHolder.getDataStore().getSiteSetting(UrlUtils.getHost(pageUrl, false));
        return site.isEnabled() ? site.isAdBlockEnabled(SettingsApplier.adBlockEnabled) : SettingsApplier.adBlockEnabled;
    }

    /**
     * The once-per-page work: links the hiding stylesheet and runs the enabled user scripts whose
     * patterns match the page.
     */
    static void inject(WebView view) {
        if (blocksAds(view.getUrl())) {
            WebViewUtils.runJavascript(view, LINK_BLOCKER_CSS);
        }
        WebViewUtils.runJavascript(view, AppHolder.getDataStore().resolveAddonCode(view.getUrl()));
    }
}
