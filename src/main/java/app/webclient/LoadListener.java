/*
 * Base class of per-load hooks whose methods all do nothing and answer false, so a subclass
 * overrides only what it needs; TabNavigator forwards its calls here.
 */
package app.webclient;

import app.browser.tab.TabWebView;

/**
 * Per-load hooks that TabNavigator hands on: view setup, settings before a load, selection,
 * URL changes, and the decisions whether a URL gets its own entry or is refused.
 */
public abstract class LoadListener {

    public boolean applyPageSettings(TabWebView view, String url) {
        return false;
    }

    public boolean onViewCreated(TabWebView view) {
        return false;
    }

    /**
     * Bit 0 of flags means the view is the one on screen.
     */
    public boolean onViewSelected(TabWebView view, int flags) {
        return false;
    }

    public void onUrlUpdated(TabWebView view, String url) {
    }

    public boolean shouldOpenNewEntry(TabWebView view, String url, boolean isRedirect) {
        return false;
    }

    /**
     * False lets the URL load; TabNavigator.isBlocked passes this answer on unchanged.
     */
    public boolean shouldBlockUrl(String url) {
        return false;
    }
}
