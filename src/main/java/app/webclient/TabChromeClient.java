/*
 * Passes WebChromeClient callbacks on to a ChromeEventListener, casting each WebView argument to
 * TabWebView first. For dialogs, permissions, geolocation, window creation and custom views, the
 * delegate's boolean reply says whether it handled the event, and only a false reply falls back to
 * the default behaviour. For progress, icon, title and touch-icon updates, the default runs first
 * and the delegate is then notified. Console messages and the three-argument file chooser go only
 * to the delegate.
 */
package app.webclient;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.browser.tab.TabWebView;

public class TabChromeClient extends WebChromeClient {
    /**
     * TabManager passes its ChromeClientHolder here, so listeners set on the builder receive these
     * events.
     */
    private final ChromeEventListener delegate;

    public TabChromeClient(ChromeEventListener eventListener) {
        delegate = eventListener;
    }

    @Override
    public View getVideoLoadingProgressView() {
        // A null view from the delegate means the platform's default loading view is used.
        View custom = delegate.getVideoLoadingView();
        return custom != null ? custom : super.getVideoLoadingProgressView();
    }

    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        delegate.onLegacyConsoleMessage(message, lineNumber, sourceID);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Returns true whatever the delegate does, so WebView treats every message as handled.
        delegate.onConsoleMessage(consoleMessage);
        return true;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The cast requires every WebView using this client to be a TabWebView, as TabManager's
        // createTab ensures. Any other view would throw ClassCastException.
        TabWebView tab = (TabWebView) view;
        // Short-circuit: the default runs only when the delegate returns false.
        return delegate.onCreateWindow(tab, isDialog, isUserGesture, resultMsg) ||
                super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        if (!delegate.onHideGeolocationPrompt()) {
            super.onGeolocationPermissionsHidePrompt();
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        if (!delegate.onShowGeolocationPrompt(origin, callback)) {
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }
    }

    @Override
    public void onHideCustomView() {
        if (!delegate.onHideCustomView()) {
            super.onHideCustomView();
        }
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        TabWebView tab = (TabWebView) view;
        // A delegate that returns true owns the JsResult and must confirm or cancel it itself.
        return delegate.onJsAlert(tab, url, message, result) ||
                super.onJsAlert(view, url, message, result);
    }

    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        TabWebView tab = (TabWebView) view;
        return delegate.onJsBeforeUnload(tab, url, message, result) ||
                super.onJsBeforeUnload(view, url, message, result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        TabWebView tab = (TabWebView) view;
        return delegate.onJsConfirm(tab, url, message, result) ||
                super.onJsConfirm(view, url, message, result);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        TabWebView tab = (TabWebView) view;
        return delegate.onJsPrompt(tab, url, message, defaultValue, result) ||
                super.onJsPrompt(view, url, message, defaultValue, result);
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // If the delegate declines, the default implementation denies the request.
        if (!delegate.onPermissionRequest(request)) {
            super.onPermissionRequest(request);
        }
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        if (!delegate.onPermissionRequestCanceled(request)) {
            super.onPermissionRequestCanceled(request);
        }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // The default runs first, then the delegate gets the same value, from 0 to 100.
        super.onProgressChanged(view, newProgress);
        TabWebView tab = (TabWebView) view;
        delegate.onProgressChanged(tab, newProgress);
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        super.onReceivedIcon(view, icon);
        TabWebView tab = (TabWebView) view;
        delegate.onReceivedIcon(tab, icon);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        TabWebView tab = (TabWebView) view;
        delegate.onReceivedTitle(tab, title);
    }

    @Override
    public void onReceivedTouchIconUrl(WebView view, String iconUrl, boolean precomposed) {
        super.onReceivedTouchIconUrl(view, iconUrl, precomposed);
        TabWebView tab = (TabWebView) view;
        delegate.onReceivedTouchIconUrl(tab, iconUrl, precomposed);
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // The requested orientation is not passed on. Both overloads call the same delegate
        // method, and only the fallback receives the orientation.
        if (!delegate.onShowCustomView(view, callback)) {
            super.onShowCustomView(view, requestedOrientation, callback);
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (!delegate.onShowCustomView(view, callback)) {
            super.onShowCustomView(view, callback);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        TabWebView tab = (TabWebView) view;
        // A delegate that returns true takes over filePathCallback and must call it itself.
        return delegate.onShowFileChooser(tab, filePathCallback, fileChooserParams) ||
                super.onShowFileChooser(view, filePathCallback, fileChooserParams);
    }

    //Hidden in SDK
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        // Missing arguments are filled with null, so every overload reaches the delegate through
        // the three-argument form.
        openFileChooser(uploadMsg, null, null);
    }
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        openFileChooser(uploadMsg, acceptType, null);
    }
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        delegate.openFileChooser(uploadMsg, acceptType, capture);
    }
}
