/*
 * Sits between TabManager and one replaceable LoadListener, checking for a listener before each
 * call. Only isBlocked and shouldOpenNewEntry pass an answer back; the other calls drop the
 * listener's boolean.
 */
package app.webclient;

import app.browser.tab.TabWebView;

/**
 * Hands TabManager's navigation events on to the LoadListener that is set; with none set, it
 * does nothing and answers false.
 */
public class TabNavigator {
    /**
     * Null before setLoadListener and again after onDestroy; every method checks it first, so
     * calls in either state do nothing.
     */
    private LoadListener loadListener;

    public void setLoadListener(LoadListener listener) {
        this.loadListener = listener;
    }

    public void onDestroy() {
        // After this, events no longer reach the old listener and the two boolean queries answer
        // false.
        loadListener = null;
    }

    /**
     * Once per new view.
     */
    public void prepare(TabWebView view) {
        if (loadListener != null) {
            // What onViewCreated returns is not used here.
            loadListener.onViewCreated(view);
        }
    }

    /**
     * Before each load, on restore and when settings are reapplied.
     */
    public void applyPageSettings(TabWebView view, String url) {
        if (loadListener != null) {
            loadListener.applyPageSettings(view, url);
        }
    }

    public void onNavigate(TabWebView view, String url) {
        if (loadListener != null) {
            loadListener.onUrlUpdated(view, url);
        }
    }

    /**
     * Flags: 1 active, 2 earlier entry, 4 later entry.
     */
    public void onTabSelected(TabWebView view, int flags) {
        if (loadListener != null) {
            loadListener.onViewSelected(view, flags);
        }
    }

    public boolean isBlocked(String url) {
        // The && stops at a missing listener, so with none set nothing is blocked.
        return loadListener != null && loadListener.shouldBlockUrl(url);
    }

    /**
     * True gives the URL its own entry.
     */
    public boolean shouldOpenNewEntry(TabWebView view, String url, boolean isRedirect) {
        // With no listener this is false, so the URL stays in the current entry.
        return loadListener != null && loadListener.shouldOpenNewEntry(view, url, isRedirect);
    }
}
