/*
 * Contract the web clients in this package use to report page events to the host and to ask it for
 * decisions. They ask whether a URL is an app page or blocked, and request replacement responses.
 * They send updates to progress, title, SSL details and history, and hand over custom views, file
 * choosers, downloads and touch input.
 */
package mark.via.web.chrome;

import android.net.Uri;
import android.net.http.SslCertificate;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import app.browser.tab.TabWebView;

public interface BrowserCallback {

    void hideCustomView();
    /**
     * Both clients test URLs with this to treat app pages apart, for example full progress and no
     * resource tracking.
     */
    boolean isAppPage(String url);
    boolean shouldBlockUrl(String url);
    void setCurrentWebView(TabWebView webView);
    void setRequestsBlocked(boolean blocked);
    void setProgressColor(int color);
    void setPageProgress(int progress);
    void updateSslInfo(String title, String webviewUrl, SslCertificate certificate);
    void recordHistory(String title, String webviewUrl);

    /**
     * A non-null result replaces the response and is recorded in TabState as a blocked resource.
     */
    WebResourceResponse interceptRequestCallback(WebResourceRequest request, String url, String pageUrl);

    void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength);
    void openFileChooser(ValueCallback<Uri> uploadMsg);
    void onShowCustomView(View view, int orientation, WebChromeClient.CustomViewCallback callback);

    boolean injectPageScripts(WebView webView);
    void requestNewWindow(boolean isDialog, boolean isUserGesture, Message resultMsg);
    void notifyTabUpdated(int tabId);
    void setUrlTitle(String url);

    JsBridge getJsBridge();
    boolean onFileChooser(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params);
    boolean onLongClick();
    boolean onTouch(View v, MotionEvent event);
}
