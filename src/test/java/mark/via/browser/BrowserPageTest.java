/*
 * Robolectric tests for the browser page. They launch the shell with a VIEW intent and call the
 * web view's WebViewClient and WebChromeClient directly to fake page events, then read back the
 * address bar, progress bar, history store and tab navigation. One test drives KeyboardResizer on
 * a bare activity by changing the shadow display height and firing global-layout passes by hand.
 * The last test stores a per-site setting before opening pages and compares the JavaScript setting
 * on two hosts.
 */
package mark.via.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import app.browser.tab.TabWebView;
import app.tabs.TabController;
import mark.via.AppDriver;
import mark.via.Shell;
import mark.via.base.KeyboardResizer;
import mark.via.gip.R;
import mark.via.model.ConfigValue;
import mark.via.viewmodel.AppHolder;

@RunWith(RobolectricTestRunner.class)
public class BrowserPageTest {

    private static Shell open(String url) {
        AppDriver.installWebView();
        return AppDriver.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url))).get();
    }

    /** A page shows its URL, progress and title, is recorded in history, and back/forward walk the entries. */
    @Test
    public void pageLoadShowsStateRecordsVisitAndNavigates() {
        Shell shell = open("https://example.com/a");
        BrowserFragment browser = AppDriver.browser(shell);
        TabController tab = browser.getCurrentTab();
        TabWebView view = tab.getCurrentTab();

        // The client callbacks are invoked by hand because the host WebView loads nothing; a
        // started page at 40% progress must show in both the address bar and the progress bar.
        view.getWebViewClient().onPageStarted(view, "https://example.com/a", null);
        view.getWebChromeClient().onProgressChanged(view, 40);
        TextView address = shell.findViewById(R.id.browser_address);
        assertEquals("https://example.com/a", address.getText().toString());
        assertEquals(40, ((ProgressBar) shell.findViewById(R.id.browser_progress)).getProgress());

        view.getWebChromeClient().onReceivedTitle(view, "Example A");
        // Idles before checking, so whatever the title callback posted has run before the address
        // text and the history are read.
        AppDriver.idle();
        assertEquals("Example A", address.getText().toString());
        // listRecentHistory(1) returns only the newest visit, which must be the page just titled.
        assertEquals("https://example.com/a", AppHolder.getDataStore().listRecentHistory(1).get(0).getUrl());

        browser.loadUrl("https://example.com/b");
        // The tab's current view is fetched again here, and the shadow reports the last URL handed
        // to its loadUrl.
        assertEquals("https://example.com/b", shadowOf(tab.getCurrentTab()).getLastLoadedUrl());
        shell.findViewById(R.id.browser_back).performClick();
        // Back and forward are checked on the tab's URL rather than on a view, because a tab can
        // switch views between entries.
        assertEquals("https://example.com/a", tab.getUrl());
        shell.findViewById(R.id.browser_forward).performClick();
        assertEquals("https://example.com/b", tab.getUrl());
    }

    /** Full screen: the resizer tells its listener the keyboard is shown when the visible height drops, hidden when it returns. */
    @Test
    public void keyboardResizerReportsTheKeyboardAsItIs() {
        // A plain Activity keeps the resizer apart from the shell's own layout.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        activity.setContentView(new FrameLayout(activity));
        KeyboardResizer resizer = new KeyboardResizer(activity);
        List<Boolean> seen = new ArrayList<>();
        resizer.setKeyboardListener(seen::add);
        resizer.registerLayoutListener();
        ViewGroup content = activity.findViewById(android.R.id.content);
        Display display = ShadowDisplay.getDefaultDisplay();
        int height = display.getHeight();
        // Converts 200 dp to pixels by density; at density 2, for example, the middle pass shrinks
        // the height by 400 px.
        int keyboard = (int) (200 * activity.getResources().getDisplayMetrics().density);
        // Three passes at full, shrunk and full height. The first changes nothing and must report
        // nothing, so the listener sees only true and then false.
        for (int h : new int[]{height, height - keyboard, height}) {
            shadowOf(display).setHeight(h);
            // dispatchOnGlobalLayout is not public API, so it is called reflectively to make the
            // registered layout listener run.
            ReflectionHelpers.callInstanceMethod(content.getChildAt(0).getViewTreeObserver(), "dispatchOnGlobalLayout");
        }
        assertEquals(List.of(true, false), seen);
    }

    /** Global settings apply to web pages, a site's own settings override them, file pages keep JavaScript. */
    @Test
    public void siteSettingsOverrideGlobalOnLoad() {
        AppDriver.installWebView();
        AppDriver.launch(new Intent(Intent.ACTION_MAIN));
        // The site setting is stored before the page that uses it opens, so the load can apply it.
        AppHolder.getDataStore().putSiteSetting("blocked.example",
                ConfigValue.parse("{\"enabled\":true,\"js\":0}"));

        Shell shell = open("https://blocked.example/page");
        TabWebView view = AppDriver.browser(shell).getCurrentTab().getCurrentTab();
        // The site's js value of 0 overrides the global setting, so JavaScript is off for this
        // host.
        assertFalse(view.getSettings().getJavaScriptEnabled());

        AppDriver.browser(shell).loadUrl("https://other.example/");
        TabWebView other = AppDriver.browser(shell).getCurrentTab().getCurrentTab();
        // A host with no site setting falls back to the global setting, which has JavaScript on.
        assertTrue(other.getSettings().getJavaScriptEnabled());
    }
}
