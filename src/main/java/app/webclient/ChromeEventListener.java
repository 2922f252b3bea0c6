/*
 * Base class for a tab's WebChromeClient events whose methods do nothing: each boolean hook
 * answers false and getVideoLoadingView answers null. A subclass overrides only the events it
 * handles, and TabChromeClient calls it with the tab's TabWebView rather than a plain WebView.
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
 * Chrome events from TabChromeClient. A false or null result lets the WebChromeClient default
 * run.
 */
public abstract class ChromeEventListener {

    /**
     * Null offers no view to show while a video loads.
     */
    public View getVideoLoadingView() {
        return null;
    }

    /**
     * Takes the console line as separate message, line number and source, the three-argument
     * shape; onConsoleMessage below takes the ConsoleMessage object instead.
     */
    public void onLegacyConsoleMessage(String message, int lineNumber, String sourceID) {
    }

    public void onConsoleMessage(ConsoleMessage consoleMessage) {
    }

    /**
     * With a false answer, resultMsg is left untouched and no window is handed over.
     */
    public boolean onCreateWindow(TabWebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        return false;
    }

    public boolean onHideGeolocationPrompt() {
        return false;
    }

    public boolean onShowGeolocationPrompt(String origin, GeolocationPermissions.Callback callback) {
        return false;
    }

    public boolean onHideCustomView() {
        return false;
    }

    /**
     * An override that takes the dialog over must confirm or cancel result, because the page waits
     * on it; the other onJs methods work the same way.
     */
    public boolean onJsAlert(TabWebView view, String url, String message, JsResult result) {
        return false;
    }

    public boolean onJsBeforeUnload(TabWebView view, String url, String message, JsResult result) {
        return false;
    }

    public boolean onJsConfirm(TabWebView view, String url, String message, JsResult result) {
        return false;
    }

    public boolean onJsPrompt(TabWebView view, String url, String message, String defaultValue, JsPromptResult result) {
        return false;
    }

    public boolean onPermissionRequest(PermissionRequest request) {
        return false;
    }

    public boolean onPermissionRequestCanceled(PermissionRequest request) {
        return false;
    }

    public void onProgressChanged(TabWebView view, int newProgress) {
    }

    public void onReceivedIcon(TabWebView view, Bitmap icon) {
    }

    public void onReceivedTitle(TabWebView view, String title) {
    }

    public void onReceivedTouchIconUrl(TabWebView view, String iconUrl, boolean precomposed) {
    }

    public boolean onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        return false;
    }

    /**
     * An override that answers true must call filePathCallback once, with null when nothing is
     * picked.
     */
    public boolean onShowFileChooser(TabWebView view, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        return false;
    }

    public boolean openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        return false;
    }
}
