/*
 * Applies browser-wide and per-site WebView settings, sets up new tab views and pushes a selected
 * view's state to the BrowserCallback. applyPageSettings runs the global settings, then the URL
 * settings. The URL part remembers in the R.id.dv tag which class of settings it last applied ("f"
 * for file URLs, the host for a site with enabled settings, DEFAULT_TAG otherwise) and skips work
 * when that class repeats. shouldOpenNewEntry follows the same app-page, R.id.dq and web-URL rules
 * as BrowserWebClient.shouldOverrideUrlLoading.
 */
package mark.via.web.chrome;

import android.graphics.Color;
import android.net.http.SslCertificate;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import app.webclient.LoadListener;
import app.browser.util.UrlUtils;
import app.browser.util.WebViewUtils;
import app.browser.tab.TabWebView;
import app.resources.Dimens;
import app.resources.ResourceUtil;

import mark.via.gip.R;
import mark.via.constants.Constants;
import mark.via.util.UserAgentUtils;
import mark.via.common.util.WebUrls;
import mark.via.model.ConfigValue;
import mark.via.backup2.SettingsApplier;
import mark.via.viewmodel.AppHolder;

public class PageSettingsClient extends LoadListener {

    /**
     * Stored in the R.id.dv tag once the global defaults are applied; a matching tag makes
     * applyUrlSettings return early.
     */
    public static String DEFAULT_TAG = "g";
    private BrowserCallback callback;

    public PageSettingsClient(BrowserCallback callback) {
        this.callback = callback;
    }

    /**
     * Without a callback the long click isn't consumed.
     */
    private boolean onLongClickCallback(View view) {
        if (callback != null)
            return callback.onLongClick();
        return false;
    }

    /**
     * Without a callback the touch isn't consumed.
     */
    private boolean onTouchCallback(View view, MotionEvent event) {
        if (callback != null)
            return callback.onTouch(view, event);
        return false;
    }

    /**
     * Reads the static SettingsApplier fields on each call, so global changes reach a view on its
     * next applyPageSettings.
     */
    private void applySettings(TabWebView tabView) {
        WebSettings settings = tabView.getSettings();

        // Force dark needs API 29 and is on only when night mode and webViewSupported are both
        // set.
        if (Build.VERSION.SDK_INT >= 29) {
            int forceDark = SettingsApplier.nightMode && SettingsApplier.webViewSupported
                    ? WebSettings.FORCE_DARK_ON : WebSettings.FORCE_DARK_OFF;
            settings.setForceDark(forceDark);
        }

        settings.setSupportMultipleWindows(SettingsApplier.multipleWindowsAllowed);
        settings.setGeolocationEnabled(SettingsApplier.locationEnabled);
        // Advanced's form data, zoom and text reflow rows.
        settings.setSaveFormData(SettingsApplier.formDataEnabled);
        settings.setSupportZoom(SettingsApplier.zoomControls);
        settings.setBuiltInZoomControls(SettingsApplier.zoomControls);
        settings.setLayoutAlgorithm(SettingsApplier.reflowEnabled
                ? WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING : WebSettings.LayoutAlgorithm.NORMAL);
        // Password saving is set only on SDK 18 and below.
        if (Constants.sdkVersion <= 18) {
            settings.setSavePassword(SettingsApplier.savePasswordsEnabled);
        }

        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Each flag bit follows one setting: 1 cookiesOrFormData, 2 adBlockEnabled, 4
        // globalPrivacyControl, 8 requestedWithHidden. An exception stops the remaining flag
        // updates, but the cookie and debugging steps below still run.
        try {
            if (SettingsApplier.cookiesOrFormData) {
                tabView.addFlags(1);
            } else {
                tabView.removeFlags(1);
            }

            if (SettingsApplier.adBlockEnabled) {
                tabView.addFlags(2);
            } else {
                tabView.removeFlags(2);
            }

            if (SettingsApplier.globalPrivacyControl) {
                tabView.addFlags(4);
            } else {
                tabView.removeFlags(4);
            }

            if (SettingsApplier.requestedWithHidden) {
                tabView.addFlags(8);
            } else {
                tabView.removeFlags(8);
            }
        } catch (Exception e) {
        }

        if (Build.VERSION.SDK_INT >= 21) {
            // Third-party cookies are set per view from API 21.
            CookieManager.getInstance().setAcceptThirdPartyCookies(tabView, SettingsApplier.thirdPartyCookiesAllowed);
        }
        if (Build.VERSION.SDK_INT >= 19) {
            // setWebContentsDebuggingEnabled is static, so this affects every WebView in the
            // process.
            WebView.setWebContentsDebuggingEnabled(SettingsApplier.webDebuggingEnabled);
        }
    }

    /**
     * Picks one of three settings classes and skips work when the tag shows it was the last one
     * applied. For example, two loads on a host with enabled settings set the tag to that host,
     * and the second returns at once; a later load on an unconfigured host applies the defaults
     * and stores DEFAULT_TAG. Early returns also skip the background colour.
     */
    private void applyUrlSettings(TabWebView tabView, String url) {
        String lastTag = (String) tabView.getTag(R.id.dv);
        WebSettings settings = tabView.getSettings();

        // File URLs get JavaScript, images, the global user agent, 100% text zoom and a
        // transparent background.
        if (url != null && URLUtil.isFileUrl(url)) {
            if ("f".equals(lastTag)) {
                return;
            }

            tabView.setBackgroundColor(Color.TRANSPARENT);
            settings.setLoadsImagesAutomatically(true);
            settings.setBlockNetworkImage(false);
            settings.setJavaScriptEnabled(true);
            settings.setUserAgentString(SettingsApplier.userAgentString);
            settings.setTextZoom(100);
            tabView.setTag(R.id.dv, "f");
        } else {
            String host = UrlUtils.getHost(url, false);
            ConfigValue cv = AppHolder.getDataStore().getSiteSetting(host);
            // Site settings need a non-empty host and an enabled config.
            if (host != null && host.length() > 0 && cv.isEnabled()) {
                if (host.equals(lastTag)) {
                    return;
                }

                // Each site value is read with the matching global setting as its fallback.
                boolean isDesktop = cv.isDesktopMode(SettingsApplier.desktopModeEnabled);
                // -1000: the site has no UA mode of its own, the global one applies
                settings.setUserAgentString(UserAgentUtils.buildUserAgent(
                        cv.getUserAgentId() == -1000 ? SettingsApplier.uaMode : cv.getUserAgentId(),
                        cv.getUserAgent(SettingsApplier.userAgentString), SettingsApplier.defaultUserAgent, isDesktop));

                settings.setJavaScriptEnabled(cv.isJavaScriptEnabled(SettingsApplier.javaScriptEnabled));
                boolean blockImages = cv.isImagesBlocked(SettingsApplier.networkImagesBlocked);
                settings.setLoadsImagesAutomatically(!blockImages);
                settings.setBlockNetworkImage(blockImages);
                settings.setTextZoom(SettingsApplier.textZoom);
                lastTag = host;
            } else {
                if (DEFAULT_TAG.equals(lastTag)) {
                    return;
                }

                settings.setUserAgentString(SettingsApplier.userAgentString);
                settings.setJavaScriptEnabled(SettingsApplier.javaScriptEnabled);
                settings.setLoadsImagesAutomatically(!SettingsApplier.networkImagesBlocked);
                settings.setBlockNetworkImage(SettingsApplier.networkImagesBlocked);
                settings.setTextZoom(SettingsApplier.textZoom);
                lastTag = DEFAULT_TAG;
            }

            // The tag is written for both web branches, then the background is set: black only in
            // night mode with compat mode or webViewSupported, otherwise white.
            tabView.setTag(R.id.dv, lastTag);
            final boolean darkBg = SettingsApplier.nightMode
                    && (SettingsApplier.needsCompatMode || SettingsApplier.webViewSupported);
            tabView.setBackgroundColor(darkBg ? Color.BLACK : Color.WHITE);
        }
    }

    /**
     * Global settings first, then the URL's; the result is always true.
     */
    @Override
    public boolean applyPageSettings(TabWebView webView, String url) {
        applySettings(webView);
        applyUrlSettings(webView, url);
        return true;
    }

    /**
     * Sets up a view: base configuration, autofill on API 26+, scrollbar look, and download,
     * long-click and touch listeners routed to the callback. Three named JavaScript interfaces are
     * then removed and the callback's bridge is added under "via".
     */
    @Override
    public boolean onViewCreated(TabWebView tabView) {
        WebViewUtils.configureWebView(tabView);
        if (Build.VERSION.SDK_INT >= 26) {
            tabView. setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        }
        Dimens.setScrollbarThumbDrawable(tabView, ContextCompat.getDrawable(tabView.getContext(), R.color.ag));

        if (Build.VERSION.SDK_INT >= 16) {
            tabView.setScrollBarSize(ResourceUtil.getDimensionPixelSize(tabView.getContext(), R.dimen.a2));
        }
        tabView.setDownloadListener(callback::onDownloadStart);
        tabView.setOnLongClickListener((view) -> {
            return onLongClickCallback(view);
        });
        tabView.setOnTouchListener((view, event) -> {
            return onTouchCallback(view, event);
        });
        tabView.removeJavascriptInterface("searchBoxJavaBridge_");
        tabView.removeJavascriptInterface("accessibility");
        tabView.removeJavascriptInterface("accessibilityTraversal");
        tabView.addJavascriptInterface(callback.getJsBridge(), "via");
        return true;
    }

    /**
     * Bit 0 of flags marks the view as the one on screen. A null view with that bit set clears the
     * current view.
     */
    @Override
    public boolean onViewSelected(TabWebView webView, int flags) {
        boolean isShownWebView = (flags & 1) == 1;
        if (webView == null) {
            if (isShownWebView) callback.setCurrentWebView(null);
            return true;
        }
        // lastId records the selected view; TabState counts its resources only while lastId equals
        // the id set when the page started.
        final TabState tab = TabStateManager.getTab(webView.getTabId());
        tab.setLastId(webView.getId());
        callback.notifyTabUpdated(webView.getTabId());

        if (isShownWebView) {
            int progressColor = 0;
            callback.setCurrentWebView(webView);
            // The blocked indicator follows the selected tab.
            callback.setRequestsBlocked(!tab.isAllowed());

            String webUrl = webView.getUrl();
            String rawTitle = webView.getTitle();
            SslCertificate certificate = webView.getCertificate();

            boolean isBrowserUrl = callback.isAppPage(webUrl);
            callback.setUrlTitle(webUrl);
            // App pages always show full progress.
            callback.setPageProgress(isBrowserUrl ? 100 : webView.getProgress());

            // The title is preferred. An empty title falls back to the URL, except on app pages.
            if (!TextUtils.isEmpty(rawTitle)) {
                callback.updateSslInfo(rawTitle, webUrl, certificate);
            } else if (!isBrowserUrl && !TextUtils.isEmpty(webUrl)) {
                callback.updateSslInfo(webUrl, webUrl, certificate);
            }

            if (!isBrowserUrl) {
                String host = UrlUtils.getHost(webUrl, false);
                progressColor = TabStateManager.getInstance().getAccentColor(host);
            }
            // 0 is pushed for app pages. Other pages change colour only when a nonzero
            // accent is cached, and a pending sample also reads as 0.
            if (isBrowserUrl || progressColor != 0) {
                callback.setProgressColor(progressColor);
            }
        }
        return true;
    }

    /**
     * Keeps TabState's URL current; interceptRequest passes it to the callback as the page URL.
     */
    @Override
    public void onUrlUpdated(TabWebView webView, String url) {
        TabState tab = TabStateManager.getTab(webView.getTabId());
        tab.setUrl(url);
    }

    /**
     * A load that crosses between app pages and other URLs returns true. App page targets,
     * redirects, non-web URLs and loads marked by the one-shot R.id.dq tag return false. The tag
     * is cleared here.
     */
    @Override
    public boolean shouldOpenNewEntry(TabWebView webView, String url, boolean isRedirect) {
        String currentUrl = webView == null ? null : webView.getUrl();
        boolean isAppPage = callback.isAppPage(url);
        if (isAppPage != callback.isAppPage(currentUrl)) {
            return true;
        }
        if (isAppPage) {
            return false;
        }
        // Both this method and shouldOverrideUrlLoading consume the R.id.dq tag, so whichever sees
        // it first clears it.
        if (webView != null && webView.getTag(R.id.dq) != null) {
            webView.setTag(R.id.dq, null);
            return false;
        }
        // For example, a tapped link to a web URL between two web pages returns true; the same URL
        // reached as a redirect returns false.
        boolean isMainFrame = WebUrls.isWebUrl(url) && !isRedirect;
        if (!isMainFrame) {
            return false;
        }
        return true;
    }

    @Override
    public boolean shouldBlockUrl(String url) {
        return callback.shouldBlockUrl(url);
    }
}
