package app.webclient;

import app.browser.tab.TabWebView;

/**
 * Per-load hooks that TabNavigator hands on: view setup, settings before a load, selection,
 * URL changes, and the decisions whether a URL gets its own entry or is refused.
 */
public abstract class LoadListener {

    public boolean handleUrl(TabWebView view, String url) {
        return false;
    }

    public boolean onViewCreated(TabWebView view) {
        return false;
    }

    /**
     * Bit 0 of key means the view is the one on screen.
     */
    public boolean onProgressUpdated(TabWebView view, int key) {
        return false;
    }

    public void onUrlUpdated(TabWebView view, String url) {
    }

    public boolean shouldIgnoreLoad(TabWebView view, String url, boolean isRedirect) {
        return false;
    }

    public boolean blockUrl(String url) {
        return false;
    }
}
