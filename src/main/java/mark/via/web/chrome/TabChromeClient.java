/*
 * Answers a tab web view's chrome events with app dialogs and forwards page state to a
 * BrowserCallback. JavaScript alerts and confirms are rate-checked per host by RequestThrottle: a
 * result of 2 cancels at once, 1 adds an unchecked checkbox to the dialog, and the button pressed
 * reports back through resetRate. JavaScript dialogs from a web view that is not shown are settled
 * immediately without a dialog. Progress updates drive the progress bar, a single script injection
 * per tab, and accent color lookup through TabStateManager.
 */
package mark.via.web.chrome;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import app.webclient.ChromeEventListener;
import app.browser.util.UrlUtils;
import app.browser.tab.TabWebView;

import com.valmeno.support.dialog.AppDialog;

import mark.via.util.BackgroundTaskRunner;
import mark.via.util.IconUtils;
import mark.via.gip.R;

public class TabChromeClient extends ChromeEventListener {

    private Context context;
    private BrowserCallback sheet;
    private TabStateManager tabs;
    private RequestThrottle alertStore;

    public TabChromeClient(Context context, BrowserCallback sheet) {
        this.context = context;
        this.sheet = sheet;
        this.tabs = TabStateManager.getInstance();
        this.alertStore = RequestThrottle.getInstance();
    }

    /**
     * The second resetRate argument matches the flag given to updateRate: true for confirms, false
     * for alerts. The third is true only when the checkbox was offered and ticked.
     */
    private void confirmAndSave(JsResult result, String key, boolean none, View v, AppDialog.Result info) {
        result.confirm();
        alertStore.resetRate(key, true, none && info.checked);
    }

    private void cancelAndSave(JsResult result, String key, boolean none, View v, AppDialog.Result info) {
        result.cancel();
        alertStore.resetRate(key, true, none && info.checked);
    }

    private void confirmAlertAndSave(JsResult result, String key, boolean none, View v, AppDialog.Result info) {
        result.confirm();
        alertStore.resetRate(key, false, none && info.checked);
    }

    @Override
    public View getVideoLoadingView() {
        // The context must be an Activity; the layout is inflated against its content view for
        // layout params but not attached.
        Activity activity = (Activity) context;
        LayoutInflater inflater = LayoutInflater.from(context);
        ViewGroup parent = activity.findViewById(android.R.id.content);
        return inflater.inflate(R.layout.g, parent, false);
    }

    @Override
    public boolean onCreateWindow(TabWebView view, boolean dialog, boolean userGesture, Message resultMsg) {
        // Only a shown view with a result message forwards the request; true is returned in every
        // case.
        if (view != null && view.isShown() && resultMsg != null) {
            sheet.requestNewWindow(dialog, userGesture, resultMsg);
        }
        return true;
    }

    @Override
    public boolean onShowGeolocationPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Only the displayed text is cut: a 60-character origin shows as its first 50 characters
        // plus an ellipsis, while the callback gets the full origin. The last invoke argument asks
        // WebView to retain the decision.
        String shortOrigin = origin.length() > 50 ? origin.substring(0, 50) + "..." : origin;

        AppDialog
                .with(context)
                .title(R.string.hb)
                .message(shortOrigin + context.getString(R.string.hr))
                .cancelable(false)
                .positiveButton(R.string.c,
                        (v, info) -> callback.invoke(origin, true, true))
                .negativeButton(R.string.n,
                        (v) -> callback.invoke(origin, false, true)
                )
                .show();
        return true;
    }

    @Override
    public boolean onHideCustomView() {
        sheet.hideCustomView();
        return true;
    }

    @Override
    public boolean onJsAlert(TabWebView view, String url, String message, JsResult result) {
        if (!view.isShown()) {
            result.cancel();
            return true;
        }

        String host = UrlUtils.getHost(url, false);
        // Pages without a host share one rate entry under the key default.
        String key = TextUtils.isEmpty(host) ? "default" : host;

        int value = alertStore.updateRate(key, false);
        if (value == 2) {
            result.cancel();
            return true;
        }

        boolean none = value == 1;
        // The title names the host when there is one, else a generic string.
        String title = TextUtils.isEmpty(host) ? context.getString(R.string.dt) :
                context.getString(R.string.du, host);
        AppDialog dialog = AppDialog
                .with(context)
                .titleText(title)
                .message(message)
                .cancelable(false)
                .positiveButton(android.R.string.ok,
                        (v, info) -> confirmAlertAndSave(result, key, none, v, info)
                );

        if (none) {
            dialog.checkBox(R.string.gh, false);
        }

        dialog.show();
        return true;
    }

    @Override
    public boolean onJsBeforeUnload(TabWebView view, String url, String message, JsResult result) {
        // For a hidden tab the unload proceeds without asking.
        if (!view.isShown()) {
            result.confirm();
            return true;
        }

        AppDialog
                .with(context)
                .title(R.string.cl)
                .message(message)
                .cancelable(false)
                .positiveButton(R.string.ha, (v, info) -> result.confirm())
                .negativeButton(R.string.lz, (v) -> result.cancel())
                .show();
        return true;
    }

    @Override
    public boolean onJsConfirm(TabWebView view, String url, String message, JsResult result) {
        if (!view.isShown()) {
            result.cancel();
            return true;
        }

        String host = UrlUtils.getHost(url, false);
        String key = TextUtils.isEmpty(host) ? "default" : host;

        // Passes true where onJsAlert passes false, matching the flag its two buttons give
        // resetRate.
        int value = alertStore.updateRate(key, true);
        if (value == 2) {
            result.cancel();
            return true;
        }

        boolean none = value == 1;
        String title = TextUtils.isEmpty(host) ? context.getString(R.string.dt) :
                context.getString(R.string.du, host);
        AppDialog dialog = AppDialog
                .with(context)
                .titleText(title)
                .message(message)
                .cancelable(false)
                .positiveButton(
                        android.R.string.ok,
                        (v, info) -> confirmAndSave(result, key, none, v, info)
                )
                .negativeResultButton(
                        android.R.string.cancel,
                        (v, info) -> cancelAndSave(result, key, none, v, info)
                );

        if (none) {
            dialog.checkBox(R.string.gh, false);
        }
        dialog.show();
        return true;
    }

    @Override
    public boolean onJsPrompt(TabWebView view, String url, String message, String defaultValue, JsPromptResult result) {
        if (!view.isShown()) {
            result.cancel();
            return true;
        }

        // Prompts used as a bridge by pages expecting the BdboxApp interface are answered silently.
        if (message != null && message.startsWith("BdboxApp:{\"obj\":\"")) {
            result.confirm("");
            return true;
        }

        String host = UrlUtils.getHost(url, false);
        String title = TextUtils.isEmpty(host) ? context.getString(R.string.dt) :
                context.getString(R.string.du, host);
        AppDialog
                .with(context)
                .titleText(title)
                .input(defaultValue, message, 4)
                .cancelable(false)
                .positiveButton(android.R.string.ok,
                        (v, info) -> {
                            String value = info.inputs[0];
                            // An empty answer is reported as a cancel rather than as an empty
                            // string.
                            if (TextUtils.isEmpty(value)) {
                                result.cancel();
                            } else {
                                result.confirm(value);
                            }
                        }
                )
                .negativeButton(android.R.string.cancel, (v) -> result.cancel())
                .show();
        return true;
    }

    @Override
    public boolean onPermissionRequest(PermissionRequest request) {
        if (request == null) {
            return true;
        }
        // PermissionRequest exists from API 21, so deny is called only there; true is returned
        // even for a null request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            request.deny();
        }
        return true;
    }

    @Override
    public void onProgressChanged(TabWebView view, int progress) {
        TabState tabState = TabStateManager.getTab(view.getTabId());
        String url = tabState.getUrl();

        // The bar is updated for a shown tab on completion, or on any update for a page that is
        // not an app page; app pages and pages with no URL show only 100.
        if (view.isShown() && (progress == 100 || (url != null && !sheet.isAppPage(url)))) {
            sheet.setPageProgress(progress);
        }

        // Between 31 and 99 percent, injectPageScripts runs on each update until it returns true.
        // The lock then stops further calls for this tab.
        if (progress > 30 && progress < 100 && !tabState.isLocked()) {
            tabState.setLocked(sheet.injectPageScripts(view));
        }

        // Between 71 and 99 percent a color lookup is scheduled on each update while the host's
        // stored color is still 0 and the page is not an app page.
        if (progress > 70 && progress < 100) {
            String host = UrlUtils.getHost(url, false);
            if (tabs.getAccentColor(host) == 0 && !sheet.isAppPage(url)) {
                tabs.scheduleAccentColor(view, host, sheet);
            }
        }
    }

    @Override
    public void onReceivedIcon(TabWebView tabWebView, Bitmap icon) {
        super.onReceivedIcon(tabWebView, icon);
        sheet.notifyTabUpdated(tabWebView.getTabId());
    }

    @Override
    public void onReceivedTitle(TabWebView tabWebView, String title) {
        super.onReceivedTitle(tabWebView, title);
        String url = tabWebView.getUrl();

        // SSL info is refreshed only for the shown tab, but history is recorded and the tab list
        // notified for every tab.
        if (tabWebView.isShown()) {
            SslCertificate certificate = tabWebView.getCertificate();
            sheet.updateSslInfo(title, url, certificate);
        }

        sheet.recordHistory(title, url);
        sheet.notifyTabUpdated(tabWebView.getTabId());
    }

    @Override
    public void onReceivedTouchIconUrl(TabWebView view, String iconUrl, boolean precomposed) {
        super.onReceivedTouchIconUrl(view, iconUrl, precomposed);

        // Touch icons pointing at favicon.ico and pages loaded from files are skipped.
        if (iconUrl.contains("favicon.ico") || URLUtil.isFileUrl(view.getUrl())) {
            return;
        }

        String host = UrlUtils.getHost(view.getUrl(), false);
        // The icon directory is resolved here, and only the save is handed to
        // BackgroundTaskRunner.
        String dir = IconUtils.getIconDir(view.getContext());
        BackgroundTaskRunner.execute(() -> IconUtils.saveIcon(dir, iconUrl, host));
    }

    @Override
    public boolean onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        sheet.onShowCustomView(view, 0, callback);
        return true;
    }

    @Override
    public boolean openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType, String capture) {
        sheet.openFileChooser(filePathCallback);
        return true;
    }

    @Override
    public boolean onShowFileChooser(TabWebView webView, ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        // FileChooserParams exists from API 21, so older versions return false without calling the
        // sheet.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        sheet.onFileChooser(callback, params);
        return true;
    }

}
