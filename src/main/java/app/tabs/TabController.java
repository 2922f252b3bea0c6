/*
 * Declares what callers can do with one browser tab: activate, pause, resume and destroy it,
 * navigate and load pages, save its state, trim memory, and read the current view, title, icon and
 * certificate.
 */
package app.tabs;

import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.os.Bundle;

import app.browser.tab.TabWebView;

public interface TabController {
    void resume();

    String getUrl();

    Bundle saveState();

    boolean isLoading();

    void pause();

    void reload();

    int getId();

    boolean isActive();

    SslCertificate getCertificate();

    void destroy();

    void resumeTimers();

    void stopLoading();

    void goForward();

    void prepare();

    void onTrimMemory(int level);

    void goBack();

    boolean canGoForward();

    void requestFocus();

    void reapplySettings();

    Bitmap getFavicon();

    String getTitle();

    boolean canGoBack();

    void activate();

    void deactivate();

    TabWebView getCurrentTab();

    void loadUrl(String url);
}
