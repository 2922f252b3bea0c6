/*
 * Passes WebViewClient callbacks on to a WebEventListener and falls back to the default when the
 * listener returns false or a null response. Overriding a URL takes two steps: the event listener
 * first picks an integer decision for the URL, then the UrlOverrideListener, such as TabManager,
 * acts on it and returns the boolean WebView receives. Page start and finish reach the default
 * implementation before the listener.
 */
package app.webclient;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.browser.tab.TabWebView;

public class TabWebViewClient extends WebViewClient {

    public interface UrlOverrideListener {
        boolean shouldOverrideUrl(TabWebView view, WebResourceRequest request, String url, int decision);
    }

    private final WebEventListener manager;
    private final UrlOverrideListener listener;

    public TabWebViewClient(WebEventListener manager, UrlOverrideListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    /**
     * Both shouldOverrideUrlLoading overloads end here. request is null for the String form, and
     * url is null when request is null.
     */
    private boolean shouldOverride(WebView view, WebResourceRequest request, String url) {
        TabWebView tab = (TabWebView) view;

        int decision = manager.shouldOverrideUrlLoading(tab, request, url);

        return listener.shouldOverrideUrl(tab, request, url, decision);
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        TabWebView tab = (TabWebView) view;
        // The default does not resend the form data.
        if (!manager.onFormResubmission(tab, dontResend, resend)) {
            super.onFormResubmission(view, dontResend, resend);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        manager.onPageFinished((TabWebView) view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        manager.onPageStarted((TabWebView) view, url, favicon);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        TabWebView tab = (TabWebView) view;

        // The fallback cancels the authentication request.
        if (!manager.onReceivedHttpAuthRequest(tab, handler, host, realm)) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        TabWebView tab = (TabWebView) view;
        if (!manager.onReceivedSslError(tab, handler, error)) {
            // The fallback keeps WebView's default for SSL errors, which cancels the load.
            super.onReceivedSslError(view, handler, error);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        TabWebView tab = (TabWebView) view;

        WebResourceResponse response = manager.shouldInterceptRequest(tab, request);
        // A null response lets WebView load the resource from the network as usual.
        return response != null ? response : super.shouldInterceptRequest(view, request);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        TabWebView tab = (TabWebView) view;

        WebResourceResponse response = manager.shouldInterceptUrl(tab, url);
        return response != null ? response : super.shouldInterceptRequest(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // A null request gives a null URL rather than throwing, and a decision is still requested.
        String url = (request == null) ? null : request.getUrl().toString();
        return shouldOverride(view, request, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return shouldOverride(view, null, url);
    }
}
