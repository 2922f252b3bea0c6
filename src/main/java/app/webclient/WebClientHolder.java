/*
 * A WebEventListener that forwards every event to another WebEventListener that can be swapped or
 * cleared at any time. Without a target, each method gives the same answer as the base class: 0,
 * false, null or nothing.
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
 * Forwards every call to the listener that is set; with none set, the defaults are returned.
 */
public class WebClientHolder extends WebEventListener {
    /**
     * Null until setListener and again after clear(); every override reads it before forwarding.
     */
    private WebEventListener listener;

    public void setListener(WebEventListener listener) {
        this.listener = listener;
    }

    public void clear() {
        listener = null;
    }

    @Override
    public int shouldOverrideUrlLoading(TabWebView view, WebResourceRequest request, String url) {
        // Without a listener the base class answers, giving 0, the WebView-default code.
        return listener != null ? listener.shouldOverrideUrlLoading(view, request, url) : super.shouldOverrideUrlLoading(view, request, url);
    }

    @Override
    public boolean onFormResubmission(TabWebView view, Message dontResend, Message resend) {
        // The && makes a missing listener answer false, the same as the base class.
        return listener != null && listener.onFormResubmission(view, dontResend, resend);
    }

    @Override
    public void onPageFinished(TabWebView view, String url) {
        if (listener != null) {
            listener.onPageFinished(view, url);
        }
    }

    @Override
    public void onPageStarted(TabWebView view, String url, Bitmap favicon) {
        if (listener != null) {
            listener.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public boolean onReceivedHttpAuthRequest(TabWebView view, HttpAuthHandler handler, String host, String realm) {
        // False without a listener, so the platform default handles the auth request.
        return listener != null && listener.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    @Override
    public boolean onReceivedSslError(TabWebView view, SslErrorHandler handler, SslError error) {
        return listener != null && listener.onReceivedSslError(view, handler, error);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(TabWebView view, WebResourceRequest request) {
        // Null without a listener, so no response is supplied and the request goes to the network
        // as usual.
        return listener != null ? listener.shouldInterceptRequest(view, request) : null;
    }

    @Override
    public WebResourceResponse shouldInterceptUrl(TabWebView view, String url) {
        // Same fallback as shouldInterceptRequest, for the URL-only form.
        return listener != null ? listener.shouldInterceptUrl(view, url) : null;
    }
}
