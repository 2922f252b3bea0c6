/*
 * Base class of page-load hooks whose methods do nothing and answer 0, false or null, so a
 * subclass overrides only what it handles. WebClientHolder extends it to forward each call to a
 * replaceable listener.
 */
package app.webclient;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import app.browser.tab.TabWebView;

/**
 * Page-load events from TabWebViewClient. A false or null result lets the WebViewClient default
 * run; shouldOverrideUrlLoading returns a decision code (0 = WebView default, 1 = new entry, 2 = load in
 * place, 3 = cancel).
 */
public abstract class WebEventListener {

    public int shouldOverrideUrlLoading(TabWebView view, WebResourceRequest request, String url) {
        // 0 leaves every link to the WebView's own handling.
        return 0;
    }

    public boolean onFormResubmission(TabWebView view, Message dontResend, Message resend) {
        return false;
    }

    public void onPageFinished(TabWebView view, String url) {
    }

    public void onPageStarted(TabWebView view, String url, Bitmap favicon) {
    }

    public boolean onReceivedHttpAuthRequest(TabWebView view, HttpAuthHandler handler, String host, String realm) {
        // False leaves the handler untouched, so the platform default decides.
        return false;
    }

    public boolean onReceivedSslError(TabWebView view, SslErrorHandler handler, SslError error) {
        return false;
    }

    public WebResourceResponse shouldInterceptRequest(TabWebView view, WebResourceRequest request) {
        // Null supplies no response, so the WebView loads the resource itself.
        return null;
    }

    public WebResourceResponse shouldInterceptUrl(TabWebView view, String url) {
        return null;
    }
}
