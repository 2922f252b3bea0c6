/*
 * Keeps one tab's WebView together with a Bundle of its state, so the view can be destroyed and
 * rebuilt later. ensureTab asks the TabHost for a fresh view and restores the Bundle into it,
 * while captureState writes the view's state and URL back into that Bundle. release drops the view
 * without saving, saveAndRelease saves first, and setState swaps in a new Bundle and drops the
 * view so that the next ensureTab uses it.
 */
package app.browser.tab;

import android.os.Bundle;
import android.webkit.WebBackForwardList;

import app.browser.util.WebViewUtils;

/**
 * One entry of a tab: its web view, which can be dropped and rebuilt, and the view's saved state.
 */
public class TabPage {
    /*
     * Default state is [empty tab, empty state]
     */

    private final int tabId;
    /**
     * The saved Bundle outlives the WebView, so the view can be dropped and later rebuilt from it.
     */
    private final TabHost host;

    /**
     * Null while released; isReleased and every state method test for this.
     */
    private TabWebView tab;
    /**
     * An empty Bundle means a tab with no history, and applyState reports such a tab with a null
     * URL.
     */
    private Bundle savedState = new Bundle();

    public TabPage(int tabId, TabHost host) {
        this.tabId = tabId;
        this.host = host;
    }

    private TabWebView requestTab() {
        return host.createTab();
    }

    private void unloadTab() {
        if (tab == null) {
            return;
        }
        // The field is nulled after the destroy so that a later ensureTab builds a new view
        // instead of returning a destroyed one.
        WebViewUtils.destroyWebView(tab);
        tab = null;
    }

    private void applyState() {
        if (tab == null) {
            return;
        }
        // An empty state means a fresh tab, and the host is told with a null URL.
        if (savedState.isEmpty()) {
            host.onTabRestored(tab, null);
            return;
        }

        String url = null;
        // restoreState returns the rebuilt history, whose current item supplies the URL to report.
        WebBackForwardList backForwardList = tab.restoreState(savedState);
        if (backForwardList != null && backForwardList.getCurrentItem() != null) {
            url = backForwardList.getCurrentItem().getUrl();
        }
        boolean emptyList = false;
        // If restoreState gives no current entry, the separately captured "url" is used and loaded
        // after the host has been told.
        if (url == null || url.isEmpty()) {
            url = savedState.getString("url");
            if (url != null && !url.isEmpty()) {
                // The flag marks that the restored history had no usable entry, so the page has to
                // be loaded by hand from the fallback URL.
                emptyList = true;
            }
        }
        host.onTabRestored(tab, url);
        // loadUrl runs after onTabRestored, so the host sees the tab before its load starts.
        if (emptyList) {
            tab.loadUrl(url);
        }
    }

    private void captureState() {
        if (tab == null) {
            return;
        }
        // Cleared first so that keys from an earlier capture do not survive.
        savedState.clear();
        tab.saveState(savedState);
        String url = tab.getUrl();
        if (url != null && !url.isEmpty()) {
            // Stored under "url" as the fallback applyState uses when the saved history yields no
            // current entry.
            savedState.putString("url", url);
        }
    }

    public TabWebView ensureTab() {
        if (this.tab != null) {
            return this.tab;
        }
        this.tab = requestTab();
        // This sets the View id. The tabId field of TabWebView is left unchanged.
        tab.setId(tabId);
        // applyState needs this.tab to be set already, since it returns at once when tab is null.
        applyState();
        return tab;
    }

    public TabWebView peekTab() {
        return tab;
    }


    public Bundle saveAndGetState() {
        if (tab != null) {
            captureState();
        }
        // The Bundle itself is returned, not a copy, so a caller that changes it changes what the
        // next ensureTab restores.
        return savedState;
    }

    public boolean isReleased() {
        return tab == null;
    }

    public void release() {
        // No capture is made, so the Bundle keeps whatever the last capture or setState left in
        // it.
        unloadTab();
    }

    /**
     * Unlike release, this captures the state before the WebView is destroyed.
     */
    public void saveAndRelease() {
        if (tab == null) {
            return;
        }
        captureState();
        unloadTab();
    }

    public void setState(Bundle newState) {
        // The live WebView is dropped without capture, so the next ensureTab builds from newState.
        this.savedState = newState;
        unloadTab();
    }

    public interface TabHost {

        void onTabRestored(TabWebView tab, String url);

        TabWebView createTab();

    }

}
