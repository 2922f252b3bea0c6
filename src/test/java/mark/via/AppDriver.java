/*
 * Starts the app in tests the way the system would. launch builds Trampoline with the given
 * intent, takes the next activity it started as Shell's intent, and waits until the browser's
 * first tab exists. idle alternates main-looper runs with short sleeps so work on background
 * threads can post back. installWebView must run before launch, since it reports the WebView
 * package ShadowWebView gives to app code.
 */
package mark.via;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import mark.via.browser.BrowserFragment;

/**
 * Starts the app as the host does: a WebView package, Trampoline with the launch intent, then the
 * Shell it starts.
 */
public final class AppDriver {
    private AppDriver() {
    }

    public static void installWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    public static ActivityController<Shell> launch(Intent intent) {
        // Trampoline's next started activity is taken as Shell's launch intent, so Trampoline must
        // start exactly the Shell it forwards to.
        Robolectric.buildActivity(Trampoline.class, intent).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<Shell> shell = Robolectric.buildActivity(Shell.class, next).setup();
        // The first tab opens once the home page is written on a background thread.
        BrowserFragment browser = shell.get().getBrowserFragment();
        // Each idle sleeps about 300 ms, so 500 rounds wait up to about 150 s for the first tab. A
        // null browser skips the wait.
        for (int i = 0; i < 500 && browser != null && browser.getCurrentTab() == null; i++) {
            idle();
        }
        idle();
        return shell;
    }

    /**
     * Lets background work (Rx io, BackgroundTaskRunner) finish and the main looper run.
     */
    public static void idle() {
        // Thirty rounds give background threads about 300 ms in total to finish and post back. The
        // final idle runs whatever was posted during the last sleep. An interrupt only restores
        // the flag and the loop carries on.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static BrowserFragment browser(Shell shell) {
        return shell.getBrowserFragment();
    }
}
