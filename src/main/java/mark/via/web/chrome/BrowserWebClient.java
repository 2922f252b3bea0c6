/*
 * Reacts to WebView events for each tab: page start and finish, form resubmission, HTTP auth, SSL
 * errors, request interception and URL overriding. Per-tab state lives in the TabStateManager
 * singleton: onPageStarted sets the URL, resets the resource list and sets the lock flag that
 * onPageFinished reads before injecting scripts. Both intercept entry points funnel into
 * interceptRequest, which records non-app resources and whether each was replaced. Dialogs appear
 * only for the tab on screen, and SSL choices are shared through SslErrorCache so one dialog can
 * settle several waiting handlers.
 */
package mark.via.web.chrome;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import app.webclient.WebEventListener;
import app.browser.util.UrlUtils;
import app.browser.tab.TabWebView;

import com.valmeno.support.dialog.DialogBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mark.via.gip.R;
import mark.via.common.util.WebUrls;
import mark.via.model.ConfigValue;
import mark.via.viewmodel.AppHolder;
import mark.via.backup2.SettingsApplier;
import app.resources.ResourceUtil;

public class BrowserWebClient extends WebEventListener {

    /**
     * Shared singleton holding per-host SSL decisions (1 proceed, 2 cancel) and the handlers
     * waiting on the same dialog.
     */
    private final SslErrorCache sslErrors;
    private TabStateManager tabStates;
    private BrowserCallback callback;

    public BrowserWebClient(BrowserCallback callback) {
        this.callback = callback;
        this.tabStates = TabStateManager.getInstance();
        this.sslErrors = SslErrorCache.getInstance();
    }

    /**
     * Turns each error bit that is set into one localized line, in a fixed order, so an error with
     * two bits gives two lines; with no known bit the list is empty and the dialog shows no detail
     * lines.
     */
    private List<String> collectSslErrors(Context context, SslError error) {
        List<String> errors = new ArrayList<>();
        if (error.hasError(SslError.SSL_UNTRUSTED)) {
            errors.add(context.getString(R.string.lu));
        }
        if (error.hasError(SslError.SSL_DATE_INVALID)) {
            errors.add(context.getString(R.string.lp));
        }
        if (error.hasError(SslError.SSL_EXPIRED)) {
            errors.add(context.getString(R.string.lr));
        }
        if (error.hasError(SslError.SSL_IDMISMATCH)) {
            errors.add(context.getString(R.string.lq));
        }
        if (error.hasError(SslError.SSL_NOTYETVALID)) {
            errors.add(context.getString(R.string.lt));
        }
        if (error.hasError(SslError.SSL_INVALID)) {
            errors.add(context.getString(R.string.ls));
        }

        return errors;
    }

    /**
     * Runs on the OK button. A ticked checkbox stores state 1, so later errors for this host
     * proceed at once in onReceivedSslError. Every handler queued under this host and error mask
     * then proceeds; the queue is removed as it is taken, so a second call finds none and falls
     * back to the lone handler.
     */
    private void proceedSsl(String host, SslError error, SslErrorHandler handler, View view, DialogBuilder.Result result) {
        if (result.checked) {
            sslErrors.setErrorState(host, 1);
        }
        List<SslErrorHandler> list = sslErrors.takePendingHandlers(host, error);
        if (list != null) {
            for (SslErrorHandler h : list) h.proceed();
        } else {
            handler.proceed();
        }
    }

    /**
     * Mirror of proceedSsl for the Cancel button: a ticked checkbox stores state 2, and every
     * queued handler, or the lone handler when no queue exists, is cancelled.
     */
    private void cancelSsl(String host, SslError error, SslErrorHandler handler, View view, DialogBuilder.Result result) {
        if (result.checked) {
            sslErrors.setErrorState(host, 2);
        }
        List<SslErrorHandler> list = sslErrors.takePendingHandlers(host, error);
        if (list != null) {
            for (SslErrorHandler h : list) h.cancel();
        } else {
            handler.cancel();
        }
    }

    /**
     * Applies the per-URL settings before the new load so it starts with the target's user agent,
     * script and image settings; stopLoading ends the navigation in progress first.
     */
    private void reloadWith(TabWebView view, String url) {
        new PageSettingsClient(callback).applyPageSettings(view, url);
        view.stopLoading();
        view.loadUrl(url);
    }

    /**
     * The callback's response decides the result: non-null means the request was replaced and
     * counts as blocked. Requests for app pages and the injected blocker stylesheet are left out
     * of the tab's list. TabState.addResource also drops records whose view id differs from the
     * one set in onPageStarted. Only the tab on screen refreshes the blocked indicator.
     */
    private WebResourceResponse interceptRequest(TabWebView view, WebResourceRequest request, String url) {
        WebResourceResponse response
                = callback.interceptRequestCallback(request, url, TabStateManager.getTab(view.getTabId()).getUrl());

        if (callback != null && !callback.isAppPage(url) && !url.endsWith("via_inject_blocker.css")) {
            TabState tab = TabStateManager.getTab(view.getTabId());
            tab.addResource(view.getId(), url, response != null);
            if (view.isShown()) {
                callback.setRequestsBlocked(!tab.isAllowed());
            }
        }

        return response;
    }

    /**
     * On screen, a dialog sends okMsg on OK and cancelMsg on Cancel; true tells the caller the
     * request is handled here.
     */
    @Override
    public boolean onFormResubmission(final TabWebView webView, Message cancelMsg, final Message okMsg) {
        // A hidden tab refuses the resubmission without asking.
        if (!webView.isShown()) {
            cancelMsg.sendToTarget();
            return true;
        }

        DialogBuilder.with(webView.getContext()).setTitle(R.string.mn).setMessage(R.string.ho).setCancelable(true)
                .setPositiveButton(android.R.string.ok, (view, result) -> okMsg.sendToTarget())
                .setNegativeButton(android.R.string.cancel, (view) -> {
                    cancelMsg.sendToTarget();
                }).show();
        return true;
    }

    @Override
    public void onPageFinished(TabWebView webView, String url) {
         TabState tab = TabStateManager.getTab(webView.getTabId());
        // locked is set in onPageStarted for app pages, and those skip injectPageScripts.
        if (!tab.isLocked()) {
            callback.injectPageScripts(webView);
        }
        // Accent sampling runs once per host: scheduleAccentColor skips hosts already in its cache
        // and samples 200 ms later.
        tabStates.scheduleAccentColor(webView, UrlUtils.getHost(url, false), callback);
        // Undoes the GONE set in onPageStarted for the hide-while-loading case.
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageStarted(TabWebView webView, String url, Bitmap icon) {
        TabState tab = TabStateManager.getTab(webView.getTabId());
        // The URL is stored and the resource list reset before the page's requests arrive, and
        // setId makes addResource accept only records from this view.
        tab.setUrl(url);
        tab.clearResources();
        tab.setId(webView.getId());
        String host = UrlUtils.getHost(url, false);
        boolean isUrl = callback.isAppPage(url);
        // Read back by onPageFinished to skip script injection on app pages.
        TabStateManager.getTab(webView.getTabId()).setLocked(isUrl);
        boolean isShownWebView = webView.isShown();

        if (isShownWebView) {
            // With night mode, compat mode and JavaScript all on, a web page stays hidden until
            // onPageFinished shows it.
            boolean hideWhileLoading = SettingsApplier.nightMode && SettingsApplier.needsCompatMode
                    && SettingsApplier.javaScriptEnabled && !TextUtils.isEmpty(url) && !isUrl;
            if (hideWhileLoading) {
                webView.setVisibility(View.GONE);
            }
            callback.setUrlTitle(url);
        }

        // App pages don't trigger a tab update.
        if (!isUrl) {
            callback.notifyTabUpdated(webView.getTabId());
        }
        // Colour order: 0 for app pages, then a cached accent, then R.color.k. Only the
        // tab on screen updates the progress bar.
        int accentColor = tabStates.getAccentColor(host);
        if (isUrl) {
            webView.setAccentColor(0);
            if (isShownWebView) {
                callback.setProgressColor(0);
            }
        } else if (accentColor != 0) {
            webView.setAccentColor(accentColor);
            if (isShownWebView) {
                callback.setProgressColor(accentColor);
            }
        } else if (isShownWebView) {
            int fallback = ContextCompat.getColor(webView.getContext(), R.color.k);
            callback.setProgressColor(fallback);
        }
    }

    /**
     * Hidden tabs cancel the request at once. On screen, input 0 takes the user name and input 1
     * the password, and the dialog is set not cancelable so one of its two buttons settles the
     * handler.
     */
    @Override
    public boolean onReceivedHttpAuthRequest(final TabWebView webView, final HttpAuthHandler handler, String host, String realm) {
        if (!webView.isShown()) {
            handler.cancel();
            return true;
        }

        DialogBuilder dialog = DialogBuilder.with(webView.getContext()).setTitle(R.string.mo)
                .addInput(0, "", R.string.gc, InputType.TYPE_CLASS_TEXT)
                .addInput(1, "", R.string.g_, InputType.TYPE_CLASS_TEXT).setCancelable(false)
                .setPositiveButton(android.R.string.ok, (view, result) -> {
                    // If isShorterThan reports the two inputs, the request is cancelled instead
                    // of proceeding.
                    if (ResourceUtil.isShorterThan(result.inputs, 2)) {
                        handler.cancel();
                        return;
                    }
                    handler.proceed(result.inputs[0], result.inputs[1]);
                }).setNegativeButton(android.R.string.cancel, (view) -> {
                    handler.cancel();
                });
        // The second field is masked as a password after the builder creates it.
        dialog.getInput(1).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Autofill hints exist from API 26.
        if (Build.VERSION.SDK_INT >= 26) {
            dialog.getInput(0).setAutofillHints(View.AUTOFILL_HINT_USERNAME);
            dialog.getInput(1).setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
        }
        dialog.show();
        return true;
    }

    /**
     * Decides in this order: a remembered host choice, a silent cancel for other hosts, joining a
     * dialog already open for the same host and error mask, and only then a new dialog. The host
     * comes from the error URL, or from the page URL when the error URL has none.
     */
    @Override
    public boolean onReceivedSslError(final TabWebView webView, SslErrorHandler handler, SslError error) {
        Context context = webView.getContext();
        String errorUrl = error.getUrl();
        String webviewUrl = webView.getUrl();
        String host = UrlUtils.getHost(errorUrl, false);
        String webviewHost = UrlUtils.getHost(webviewUrl, false);
        String sslHost = TextUtils.isEmpty(host) ? webviewHost : host;

        // States 1 and 2 come from the checkbox in an earlier dialog.
        int errorState = sslErrors.getErrorState(sslHost);
        if (errorState == 1) {
            handler.proceed();
            return true;
        }

        if (errorState == 2) {
            handler.cancel();
            return true;
        }

        // An error from a host other than the page's is cancelled silently, unless the primary
        // error is SslError.SSL_UNTRUSTED.
        if ((!host.isEmpty() && !webviewHost.isEmpty() && !host.equals(webviewHost)) && error.getPrimaryError() != SslError.SSL_UNTRUSTED) {
            handler.cancel();
            return true;
        }

        // True means a dialog for this host and error mask is already open; this handler joins its
        // queue and is settled by that dialog's button. For example, three subresources failing
        // with the same error show one dialog and settle three handlers together.
        if (sslErrors.addPendingHandler(sslHost, error, handler)) {
            return true;
        }

        // This local list hides the sslErrors field for the rest of the method.
        List<String> sslErrors = collectSslErrors(context, error);

        StringBuilder sb = new StringBuilder();
        for (String err : sslErrors) {
            sb.append("- ").append(err).append('\n');
        }
        // Each reason becomes a line starting with "- "; the host is filled in, or a lowercased
        // fallback string when it is empty.
        String errorMessage = context.getString(R.string.lw,
                TextUtils.isEmpty(sslHost) ? context.getString(R.string.mb).toLowerCase(Locale.ROOT) : sslHost,
                sb.toString());

        String finalSslHost = sslHost;
        // Back presses and outside taps are turned off so the handlers wait for a button.
        DialogBuilder.with(context).setTitle(R.string.mp)
                .setMessageText(errorMessage)
                .setCheckBox(R.string.lv, false)
                .setCancelable(false).setCanceledOnTouchOutside(false).setPositiveButton(android.R.string.ok, (view, result) -> {
            proceedSsl(finalSslHost, error, handler, view, result);
        }).setNegativeButtonWithResult(android.R.string.cancel, (view, result) -> {
            cancelSsl(finalSslHost, error, handler, view, result);
        }).show();
        return true;
    }

    /**
     * Used from API 21, where the request object is available; below 21 shouldInterceptUrl does
     * the same work, so each request is recorded by one path. A missing view, request or URL falls
     * through to the default.
     */
    @TargetApi(21)
    @Override
    public WebResourceResponse shouldInterceptRequest(TabWebView webView, WebResourceRequest request) {
        if (Build.VERSION.SDK_INT >= 21 && callback != null && webView != null
                && request != null && request.getUrl() != null) {
            String url = request.getUrl().toString();

            if (!TextUtils.isEmpty(url)) {
                return interceptRequest(webView, request, url);
            }
        }

        return super.shouldInterceptRequest(webView, request);
    }

    @Override
    public WebResourceResponse shouldInterceptUrl(TabWebView webView, String url) {
        // Pre-21 path: there is no request object, so interceptRequest gets null.
        if (Build.VERSION.SDK_INT < 21 && callback != null && webView != null && !TextUtils.isEmpty(url)) {
            return interceptRequest(webView, null, url);
        }
        return super.shouldInterceptUrl(webView, url);
    }

    /**
     * Returns 3 when the load is blocked or taken over here, 1 for a main-frame navigation of a
     * web URL, 2 after the page settings were applied for the target, and 0 when there is no view.
     */
    @Override
    public int shouldOverrideUrlLoading(TabWebView webView, WebResourceRequest request, String url) {
        // The one-shot R.id.dq tag with a network URL: the tag is cleared and the load is redone
        // 20 ms later through reloadWith, outside this callback.
        if (webView != null && webView.getTag(R.id.dq) != null
                && URLUtil.isNetworkUrl(url)) {
            webView.setTag(R.id.dq, null);
            String targetUrl = url;
            webView.postDelayed(() -> reloadWith(webView, targetUrl), 20);
            return 3;
        }
        if (callback.shouldBlockUrl(url)) {
            return 3;
        }
        // A redirect here is a load the user didn't tap: on API 24+ a redirect or a request
        // without a gesture; otherwise no hit-test result or one of unknown type.
        boolean isRedirect = (Build.VERSION.SDK_INT >= 24 && request != null) ?
                (request.isRedirect() || !request.hasGesture()) :
                (webView != null && (webView.getHitTestResult() == null || webView.getHitTestResult().getType() == WebView.HitTestResult.UNKNOWN_TYPE));
        boolean isMainFrame = !isRedirect;

        String currentUrl = (webView == null) ? null : webView.getUrl();

        boolean isAppPage = callback.isAppPage(url);
        // Crossing between app pages and other URLs forces the main-frame path.
        if (isAppPage != callback.isAppPage(currentUrl)) {
            isMainFrame = true;
        } else if (isAppPage) {
            isMainFrame = false;
        }

        // A tag still set here came with a non-network URL; it is consumed and keeps the load off
        // the main-frame path.
        if (webView != null && webView.getTag(R.id.dq) != null) {
            webView.setTag(R.id.dq, null);
            isMainFrame = false;
        }
        // Non-web URLs never take the main-frame path.
        isMainFrame &= WebUrls.isWebUrl(url);
        if (isMainFrame) {
            return 1;
        }

        if (webView != null) {
            if (isRedirect) {
                String host = UrlUtils.getHost(currentUrl, false);
                String targetHost = UrlUtils.getHost(url, false);
                ConfigValue currentCv = AppHolder.getDataStore().getSiteSetting(host);
                ConfigValue targetCv = AppHolder.getDataStore().getSiteSetting(targetHost);

                // A redirect from a host with enabled settings and its own user agent or desktop
                // mode, to a host without enabled settings, is given the current URL's settings.
                // For example, a desktop-mode site redirecting to an unconfigured host keeps
                // desktop mode for that load.
                if (currentCv.isEnabled() && !targetCv.isEnabled()
                        && (currentCv.getUserAgentId() != -1 || currentCv.isDesktopMode(false))) {
                    url = currentUrl;
                }
            }
            // Settings are applied for url, which may now be the current URL from the branch
            // above.
            PageSettingsClient client = new PageSettingsClient(callback);
            client.applyPageSettings(webView, url);
            return 2;
        }
        return 0;
    }
}
