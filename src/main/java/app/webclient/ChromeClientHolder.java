/*
 * Stands between a tab's web view and whichever listener handles its chrome events. The holder is
 * itself a ChromeEventListener, so it can be registered once while setListener swaps the real
 * handler. Every callback checks the one listener field: void callbacks are dropped when it is
 * null, boolean ones answer false, and getVideoLoadingView answers null. release clears the
 * reference, so the listener and what it holds are no longer reachable through the holder.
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

import app.browser.tab.TabWebView;

/**
 * Forwards every call to the listener that is set; with none set, the defaults are returned.
 */
public class ChromeClientHolder extends ChromeEventListener {
    /**
     * Null until setListener is called, and null again after release.
     */
    private ChromeEventListener listener;

    public void setListener(ChromeEventListener listener) {
        // Replaces any earlier listener: only one receives events, with no chain to a previous
        // one.
        this.listener = listener;
    }

    public void release() {
        // After this every callback takes its no-listener path.
        listener = null;
    }

    @Override
    public View getVideoLoadingView() {
        return listener != null ? listener.getVideoLoadingView() : null;
    }

    @Override
    public void onLegacyConsoleMessage(String message, int lineNumber, String sourceID) {
        // Console messages are dropped when no listener is set.
        if (listener != null) {
            listener.onLegacyConsoleMessage(message, lineNumber, sourceID);
        }
    }

    @Override
    public void onConsoleMessage(ConsoleMessage consoleMessage) {
        if (listener != null) {
            listener.onConsoleMessage(consoleMessage);
        }
    }

    @Override
    public boolean onCreateWindow(TabWebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The listener is called only when present, and its answer is returned as it is.
        return listener != null && listener.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
    }

    @Override
    public boolean onHideGeolocationPrompt() {
        return listener != null && listener.onHideGeolocationPrompt();
    }

    @Override
    public boolean onShowGeolocationPrompt(String origin, GeolocationPermissions.Callback callback) {
        return listener != null && listener.onShowGeolocationPrompt(origin, callback);
    }

    @Override
    public boolean onHideCustomView() {
        return listener != null && listener.onHideCustomView();
    }

    @Override
    public boolean onJsAlert(TabWebView view, String url, String message, JsResult result) {
        // With no listener the holder answers false and never touches result, so confirming or
        // cancelling it is left to the listener or to the caller that reads false. The
        // beforeunload, confirm and prompt calls below behave the same way.
        return listener != null && listener.onJsAlert(view, url, message, result);
    }

    @Override
    public boolean onJsBeforeUnload(TabWebView view, String url, String message, JsResult result) {
        return listener != null && listener.onJsBeforeUnload(view, url, message, result);
    }

    @Override
    public boolean onJsConfirm(TabWebView view, String url, String message, JsResult result) {
        return listener != null && listener.onJsConfirm(view, url, message, result);
    }

    @Override
    public boolean onJsPrompt(TabWebView view, String url, String message, String defaultValue, JsPromptResult result) {
        return listener != null && listener.onJsPrompt(view, url, message, defaultValue, result);
    }

    @Override
    public boolean onPermissionRequest(PermissionRequest request) {
        // The holder never grants or denies the request itself.
        return listener != null && listener.onPermissionRequest(request);
    }

    @Override
    public boolean onPermissionRequestCanceled(PermissionRequest request) {
        return listener != null && listener.onPermissionRequestCanceled(request);
    }

    @Override
    public void onProgressChanged(TabWebView view, int newProgress) {
        if (listener != null) {
            listener.onProgressChanged(view, newProgress);
        }
    }

    @Override
    public void onReceivedIcon(TabWebView view, Bitmap icon) {
        if (listener != null) {
            listener.onReceivedIcon(view, icon);
        }
    }

    @Override
    public void onReceivedTitle(TabWebView view, String title) {
        if (listener != null) {
            listener.onReceivedTitle(view, title);
        }
    }

    @Override
    public void onReceivedTouchIconUrl(TabWebView view, String iconUrl, boolean precomposed) {
        if (listener != null) {
            listener.onReceivedTouchIconUrl(view, iconUrl, precomposed);
        }
    }

    @Override
    public boolean onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // callback is neither kept nor called here, so with no listener the holder does not show
        // the custom view.
        return listener != null && listener.onShowCustomView(view, callback);
    }

    @Override
    public boolean onShowFileChooser(TabWebView view, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // filePathCallback is not invoked here; without a listener it is neither answered nor
        // kept.
        return listener != null && listener.onShowFileChooser(view, filePathCallback, fileChooserParams);
    }

    @Override
    public boolean openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        return listener != null && listener.openFileChooser(uploadMsg, acceptType, capture);
    }
}
