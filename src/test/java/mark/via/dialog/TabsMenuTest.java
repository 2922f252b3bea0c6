/*
 * Robolectric tests for tabs and the menu sheet. They cover popup tabs made through
 * onCreateWindow, the tab list's swipe and click actions, an activity recreate, menu items, back
 * and forward across a tab's entries, memory trimming of entry views, and restoring a tab from a
 * saved Bundle. row() measures and lays out a RecyclerView by hand so its view holders exist
 * before a test clicks them. The TabManager tests read the private tabs list by reflection and
 * turn each entry's released state into a letter string.
 */
package mark.via.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import app.browser.tab.TabPage;
import app.browser.tab.TabWebView;
import app.tabs.SavedTabState;
import app.tabs.TabController;
import app.tabs.TabManager;
import mark.via.AppDriver;
import mark.via.Shell;
import mark.via.backup2.AppConfig;
import mark.via.browser.BrowserFragment;
import mark.via.gip.R;

@RunWith(RobolectricTestRunner.class)
public class TabsMenuTest {

    private static ActivityController<Shell> open(String url) {
        AppDriver.installWebView();
        // Sets a fixed default user agent before launch, so every test starts from the same
        // string.
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 14; Pixel) Mobile Safari/537.36");
        return AppDriver.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private static RecyclerView.ViewHolder row(Shell shell, int recyclerId, int position) {
        RecyclerView list = shell.findViewById(recyclerId);
        // Exactly 480 px wide and at most 800 px tall. Without a measure and layout pass the list
        // binds no holders, and findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        return list.findViewHolderForAdapterPosition(position);
    }

    /** window.open through the page's chrome client: a new tab whose view the transport takes. */
    private static TabWebView windowOpen(TabWebView opener) {
        // WebViewTransport is an inner class of WebView, so it must be created on the opener
        // instance.
        WebView.WebViewTransport transport = opener.new WebViewTransport();
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 1, transport);
        // The message is not a dialog but is a user gesture, and its target is the main looper.
        // After idle, the transport holds the view handed back, which the asserts below tie to the
        // new tab.
        opener.getWebChromeClient().onCreateWindow(opener, false, true, msg);
        AppDriver.idle();
        return (TabWebView) transport.getWebView();
    }

    /** window.open, the tab sheet (swipe and close area close, a row selects), and the tabs kept across a recreate. */
    @Test
    public void tabsOpenSwitchCloseAndSurviveRecreate() {
        ActivityController<Shell> controller = open("https://example.com/a");
        Shell shell = controller.get();
        BrowserFragment browser = AppDriver.browser(shell);
        TabWebView popup = windowOpen(browser.getCurrentTab().getCurrentTab());
        TabWebView popup2 = windowOpen(popup);
        // loadUrl goes to the current tab, which is the last popup, so no fourth tab is opened.
        browser.loadUrl("https://example.com/b");
        List<TabController> tabs = browser.getTabs();
        assertEquals(3, tabs.size());
        assertSame(popup, tabs.get(1).getCurrentTab());
        TabController last = tabs.get(2);
        assertSame(popup2, last.getCurrentTab());
        ViewGroup web = shell.findViewById(R.id.browser_web);
        // The web container shows only the current tab's view, which here is the newest popup.
        assertSame(popup2, web.getChildAt(0));

        shell.findViewById(R.id.browser_tabs).performClick();
        AppDriver.idle();
        RecyclerView list = shell.findViewById(R.id.dl);
        assertEquals(3, list.getAdapter().getItemCount());
        ItemTouchHelper swipe = (ItemTouchHelper) list.getItemDecorationAt(0);
        // The swipe helper's callback is private, so it is read reflectively and onSwiped is
        // called directly on row 0.
        ItemTouchHelper.Callback callback = ReflectionHelpers.getField(swipe, "mCallback");
        callback.onSwiped(row(shell, R.id.dl, 0), ItemTouchHelper.START);
        assertEquals(2, list.getAdapter().getItemCount());
        // Removing the first tab keeps the current tab in place, and the removed tab is no longer
        // active.
        assertSame(last, browser.getCurrentTab());
        assertTrue(last.isActive() && !tabs.get(0).isActive());

        // tabs reflects the removal, so index 0 now holds the first popup. After this click the
        // sheet is gone and that popup is shown and active.
        row(shell, R.id.dl, 0).itemView.findViewById(R.id.cb).performClick();
        AppDriver.idle();
        assertNull(shell.findViewById(R.id.dl));
        assertSame(popup, web.getChildAt(0));
        assertTrue(tabs.get(0).isActive() && !last.isActive());

        shell.findViewById(R.id.browser_tabs).performClick();
        AppDriver.idle();
        row(shell, R.id.dl, 0).itemView.performClick();
        AppDriver.idle();
        // Clicking row 0 itself leaves only one tab, the last popup, and the tab counter reads
        // "1".
        assertEquals(1, tabs.size());
        assertSame(popup2, web.getChildAt(0));
        assertEquals("1", ((TextView) shell.findViewById(R.id.browser_tabs)).getText().toString());

        // recreate destroys and rebuilds the activity. The new fragment is a different instance
        // and must restore the single tab with its last URL.
        controller.recreate();
        AppDriver.idle();
        BrowserFragment restored = AppDriver.browser(controller.get());
        assertNotSame(browser, restored);
        assertEquals(1, restored.getTabs().size());
        assertEquals("https://example.com/b", restored.getCurrentTab().getUrl());
    }

    /** The menu button's items: a page toggle, refresh, and a new tab from the second page. */
    @Test
    public void menuItemsAct() {
        Shell shell = open("https://example.com/m").get();
        BrowserFragment browser = AppDriver.browser(shell);
        TabWebView view = browser.getCurrentTab().getCurrentTab();
        AppConfig config = AppConfig.getInstance(shell);
        assertFalse(config.getWebFlags().isDesktopSite());

        shell.findViewById(R.id.browser_menu).performClick();
        AppDriver.idle();
        row(shell, R.id.de, 7).itemView.performClick(); // 8: desktop site
        AppDriver.idle();
        assertNull(shell.findViewById(R.id.de));
        // Turning the desktop flag on replaces the user agent with one containing X11 and reloads
        // the page once.
        assertTrue(config.getWebFlags().isDesktopSite());
        assertTrue(view.getSettings().getUserAgentString().contains("X11"));
        assertEquals(1, shadowOf(view).getReloadInvocations());

        shell.findViewById(R.id.browser_menu).performClick();
        AppDriver.idle();
        // There is no idle between these two clicks: position 8 changes the sheet's page without
        // closing it, so position 4 is clicked on the same open sheet.
        row(shell, R.id.de, 8).itemView.performClick(); // 9: second page
        row(shell, R.id.de, 4).itemView.performClick(); // 15: refresh
        AppDriver.idle();
        assertEquals(2, shadowOf(view).getReloadInvocations());

        shell.findViewById(R.id.browser_menu).performClick();
        AppDriver.idle();
        row(shell, R.id.de, 8).itemView.performClick();
        row(shell, R.id.de, 0).itemView.performClick(); // 11: new tab
        AppDriver.idle();
        assertEquals(2, browser.getTabs().size());
        // The new tab opens on the generated homepage2.html page.
        assertTrue(browser.getCurrentTab().getUrl().endsWith("/homepage2.html"));
    }

    /** Back and forward go through the view's history first, then across the tab's entries. */
    @Test
    public void backAndForwardCrossEntries() {
        BrowserFragment browser = AppDriver.browser(open("https://example.com/1").get());
        TabManager tab = (TabManager) browser.getCurrentTab();
        TabWebView one = tab.getCurrentTab();
        // Overriding to /2 must create a second entry with its own view, as the next asserts show.
        tab.shouldOverrideUrl(one, null, "https://example.com/2", 1);
        TabWebView two = tab.getCurrentTab();
        assertNotSame(one, two);
        assertTrue(tab.canGoBack() && !tab.canGoForward());

        // With the first view's own history empty, goBack moves to the previous entry.
        tab.goBack();
        assertSame(one, tab.getCurrentTab());
        assertTrue(tab.canGoForward() && !tab.canGoBack());
        // Once the view itself can go back, goBack uses that view's history and stays on the same
        // entry.
        shadowOf(one).setCanGoBack(true);
        tab.goBack();
        assertEquals(1, shadowOf(one).getGoBackInvocations());
        assertSame(one, tab.getCurrentTab());
        // Forward crosses over to the second entry and its URL.
        tab.goForward();
        assertSame(two, tab.getCurrentTab());
        assertEquals("https://example.com/2", tab.getUrl());
    }

    /** Memory trims: level 3 keeps current-2..current+1, level 2 current-1..current, level 1 the current entry, or all of a background tab. */
    @Test
    public void trimMemoryLevels() {
        BrowserFragment browser = AppDriver.browser(open("https://example.com/0").get());
        TabManager tab = (TabManager) browser.getCurrentTab();
        // Seven overrides give entries 0 to 7, with entry 7 current.
        for (int i = 1; i < 8; i++) {
            tab.shouldOverrideUrl(tab.getCurrentTab(), null, "https://example.com/" + i, 1);
        }
        tab.goBack();
        tab.goBack(); // entry 5 of 0..7; opening them kept only the last four loaded
        List<TabPage> entries = ReflectionHelpers.getField(tab, "tabs");
        // R marks a released entry and L a loaded one.
        assertEquals("RRRRLLLL", loaded(entries));
        // With entry 5 current, level 3 keeps entries 3 to 6; of the loaded entries 4 to 7, only 7
        // falls outside and is released.
        tab.onTrimMemory(3);
        assertEquals("RRRRLLLR", loaded(entries));
        // Level 2 keeps entries 4 and 5, so entry 6 is released.
        tab.onTrimMemory(2);
        assertEquals("RRRRLLRR", loaded(entries));
        // Level 1 keeps entry 5 alone, so entry 4 is released.
        tab.onTrimMemory(1);
        assertEquals("RRRRRLRR", loaded(entries));

        // For a deactivated tab, level 1 drops every entry, yet the tab still reports the URL of
        // entry 5.
        tab.deactivate();
        tab.onTrimMemory(1);
        assertTrue(entries.isEmpty());
        assertEquals("https://example.com/5", tab.getUrl());
        // Activation rebuilds the entries, so back and forward work again from entry 5.
        tab.activate();
        assertEquals("https://example.com/5", tab.getUrl());
        assertTrue(tab.canGoBack() && tab.canGoForward());
    }

    private static String loaded(List<TabPage> entries) {
        StringBuilder sb = new StringBuilder();
        for (TabPage page : entries) {
            // Builds one letter per entry, in list order.
            sb.append(page.isReleased() ? 'R' : 'L');
        }
        return sb.toString();
    }

    /** A saved tab restores its entries on activation: null entries are skipped, the current one follows. */
    @Test
    public void restoreSkipsNullEntries() {
        BrowserFragment browser = AppDriver.browser(open("https://example.com/x").get());
        Bundle state = new Bundle();
        // URL is what the tab reports before any entry is built. LIST holds one Bundle per entry
        // under the key url, and CUR indexes LIST counting the null slot, so 3 points at /c.
        state.putString("URL", "https://example.com/c");
        state.putParcelableArray("LIST", new Bundle[]{entry("https://example.com/a"), null,
                entry("https://example.com/b"), entry("https://example.com/c")});
        state.putInt("CUR", 3);
        TabController tab = browser.openTab(new SavedTabState(state), false);
        assertEquals("https://example.com/c", tab.getUrl());
        // The tab has not been given a view yet, so its URL comes from the saved state.
        assertNull(tab.getCurrentTab());

        browser.selectTab(1);
        assertEquals("https://example.com/c", tab.getUrl());
        // Two backs go from c to b to a; the null slot adds no step, and a is the first entry.
        tab.goBack();
        tab.goBack();
        assertEquals("https://example.com/a", tab.getUrl());
        assertFalse(tab.canGoBack());

        Bundle empty = new Bundle();
        empty.putString("URL", "https://example.com/gone");
        empty.putParcelableArray("LIST", new Bundle[]{null, null});
        // With every entry null, no view is created even though this tab is opened with true.
        TabController none = browser.openTab(new SavedTabState(empty), true);
        assertNull(none.getCurrentTab());
    }

    private static Bundle entry(String url) {
        // Only the url key is set, which is enough for the restore above.
        Bundle b = new Bundle();
        b.putString("url", url);
        return b;
    }
}
