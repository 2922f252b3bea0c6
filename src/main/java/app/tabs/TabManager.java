/*
 * Holds one browser tab's navigation as an ordered list of pages, with currentIndex pointing at
 * the one shown. Back and forward first use the current web view's own history, then step to the
 * neighbouring page. A new page is appended only after the pages ahead of the current one are
 * discarded, so the list behaves like a history stack. Every page's web view shares one web client
 * and one chrome client, and link clicks come back through shouldOverrideUrl, which may open a new
 * page. When the manager is inactive and memory is low, the list collapses into pendingState,
 * pendingUrl and pendingTitle, and activate() rebuilds it from that bundle.
 */
package app.tabs;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.os.Parcelable;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import app.browser.tab.TabPage;
import app.browser.tab.TabWebView;
import app.webclient.ChromeClientHolder;
import app.webclient.ChromeEventListener;
import app.webclient.LoadListener;
import app.webclient.TabChromeClient;
import app.webclient.TabNavigator;
import app.webclient.TabWebViewClient;
import app.webclient.WebClientHolder;
import app.webclient.WebEventListener;

import java.util.ArrayList;
import java.util.List;

public class TabManager implements TabController, TabWebViewClient.UrlOverrideListener {
    /**
     * The builder creates the navigator and both client holders itself. Listeners set on the
     * builder therefore attach to the same objects the built manager uses. Context and saved state
     * stay null until they are set.
     */
    public static class Builder {
        private final int tabId;
        private Context context;

        private UrlSource savedState = null;

        private final TabNavigator navigator;

        private final WebClientHolder webClientHolder;
        private final ChromeClientHolder chromeClientHolder;

        public Builder(int id) {
            tabId = id;

            navigator = new TabNavigator();

            webClientHolder = new WebClientHolder();
            chromeClientHolder = new ChromeClientHolder();
        }

        public Builder setChromeListener(ChromeEventListener listener) {
            chromeClientHolder.setListener(listener);
            return this;
        }

        public Builder setLoadListener(LoadListener listener) {
            navigator.setLoadListener(listener);
            return this;
        }

        public Builder setWebListener(WebEventListener listener) {
            webClientHolder.setListener(listener);
            return this;
        }

        /**
         * Every call passes the same navigator and holders, so managers built from one builder
         * share them.
         */
        public TabManager build() {
            return new TabManager(tabId, context, navigator, webClientHolder, chromeClientHolder, savedState);
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setSavedState(UrlSource savedState) {
            this.savedState = savedState;
            return this;
        }
    }

    /**
     * Pages in navigation order. Entries after currentIndex are forward pages, and
     * discardForwardTabs drops them before a new page is added.
     */
    private final List<TabPage> tabs = new ArrayList<>();
    /**
     * A value of -1 means no page is selected. getCurrentTab then returns null, and most methods
     * fall back to the pending values or do nothing.
     */
    protected int currentIndex = -1;

    private boolean active = false;

    private final int id;
    private final Context context;

    private final TabNavigator navigator;

    private final WebClientHolder webClientHolder;
    private final ChromeClientHolder chromeClientStore;

    private final TabWebViewClient webViewClient;
    private final TabChromeClient chromeClient;

    /**
     * Set while the page list is released or not yet restored. saveState returns it as it is, and
     * releaseTabs does nothing while it is set.
     */
    protected Bundle pendingState = null;
    protected String pendingUrl = null;
    protected String pendingTitle = null;

    private int nextId = 1;

    protected TabManager(int id,
                         Context context,
                         TabNavigator navigator,
                         WebClientHolder webClientHolder,
                         ChromeClientHolder chromeClientStore,
                         UrlSource savedState) {

        this.id = id;
        this.context = context;
        this.navigator = navigator;

        this.webClientHolder = webClientHolder;
        this.chromeClientStore = chromeClientStore;

        this.webViewClient = new TabWebViewClient(webClientHolder, this);
        this.chromeClient = new TabChromeClient(chromeClientStore);

        // A SavedTabState with a non-empty URL is kept as pending state for activate() to restore.
        // Any other source with a non-null URL opens a page at once. Example: a UrlHolder holding
        // an empty string reaches openTab, which trims it, loads nothing and applies settings with
        // a null URL.
        String url = (savedState == null) ? null : savedState.getUrl();

        if (url != null && !url.isEmpty() && savedState instanceof SavedTabState) {
            this.pendingUrl = url;
            pendingState = ((SavedTabState) savedState).getBundle();
            pendingTitle = ((SavedTabState) savedState).getTitle();
        } else if (url != null) {
            openTab(url);
        }
    }

    /**
     * Locks the current view and uses its URL as the referer, then drops the forward pages. The
     * new page therefore lands at currentIndex + 1, or at 0 when nothing was selected, and is then
     * selected.
     */
    private void openTab(String url) {
        TabWebView currentTab = getCurrentTab();

        String referer = null;
        if (currentTab != null) {
            currentTab.lockNavigation();

            referer = currentTab.getUrl();
        }

        discardForwardTabs();

        TabPage tab = createTab();

        int position = tabs.size();
        TabWebView webView = tab.ensureTab();

        tabs.add(position, tab);

        // The URL is trimmed inside the condition, so the trimmed URL is the one loaded. A null or
        // whitespace-only URL skips loading.
        if (url != null && !(url = url.trim()).isEmpty()) {
            navigator.onNavigate(webView, url);

            webView.setReferer(referer);
            applyPageSettings(webView, url);
            webView.loadUrl(url);
        } else {
            applyPageSettings(webView, null);
        }

        selectTab(position);
    }

    /**
     * Walks from the end so that each removal leaves the indices still to visit in place. With
     * currentIndex at -1 this empties the whole list.
     */
    private void discardForwardTabs() {
        for (int i = tabs.size() - 1; i > currentIndex; i--) {
            tabs.get(i).release();
            tabs.remove(i);
        }
    }

    /**
     * Example: at currentIndex 2, with a view that cannot go back, page 1 is selected. At index 0
     * with no view history, nothing happens.
     */
    private void navigateHistory(boolean forward) {
        TabWebView webView = getCurrentTab();
        if (webView == null) {
            return;
        }

        if ((!forward && webView.canGoBack()) || (forward && webView.canGoForward())) {
            if (forward) {
                webView.goForward();
            } else {
                webView.goBack();
            }
            return;
        }

        int position = currentIndex + (forward ? 1 : -1);

        if (position >= 0 && position < tabs.size()) {
            selectTab(position);
        }
    }

    /**
     * Active: unloadTabsOutside(0, 0) saves and releases every page except the current one.
     * Inactive: the title, URL and state are captured first, because they are read from the
     * current view, and only then are all pages released and the index reset.
     */
    private void releaseTabs() {
        if (pendingState != null) {
            return;
        }

        if (active) {
            unloadTabsOutside(0, 0);
        } else {
            pendingTitle = getTitle();
            pendingUrl = getUrl();
            pendingState = saveState();

            for (TabPage tab : tabs) {
                tab.release();
            }

            tabs.clear();
            currentIndex = -1;
        }
    }

    /**
     * Keeps up to three pages before and two after the current one loaded. Nothing is released
     * while the list holds fewer than six pages.
     */
    private void trimAroundCurrent() {
        unloadTabsOutside(3, 2);
    }

    /**
     * Saves and releases each loaded page outside [currentIndex - before, currentIndex + after].
     * Example: 8 pages, currentIndex 5, before 3, after 2 releases pages 0 and 1.
     */
    private void unloadTabsOutside(int before, int after) {
        int size = tabs.size();
        if (size < before + after + 1) {
            return;
        }

        for (int i = 0; i < size; i++) {
            if (i < currentIndex - before || i > currentIndex + after) {
                TabPage tab = tabs.get(i);
                if (!tab.isReleased()) {
                    tab.saveAndRelease();
                }
            }
        }
    }

    /**
     * previous is computed before currentIndex changes. A current view that is still loading is
     * stopped before the switch. The target's view is ensured and resumed, then neighbours are
     * trimmed, and only then is the navigator told.
     */
    private void selectTab(int position) {
        boolean previous = position < currentIndex;

        WebView currentView = getCurrentTab();
        if (currentView != null && currentView.getProgress() < 100) {
            currentView.stopLoading();
        }

        WebView webView = tabs.get(position).ensureTab();

        currentIndex = position;

        webView.onResume();

        trimAroundCurrent();

        // Flags: 1 if active, 2 when selecting an earlier entry, otherwise 4
        int flags = (active) ? 1 : 0;

        // Example: an active manager moving from index 4 to 2 gets flags 3. An inactive one moving
        // forward, or reselecting the same index, gets 4.
        if (previous) {
            flags |= 2;
        } else {
            flags |= 4;
        }

        navigator.onTabSelected(getCurrentTab(), flags);
    }

    private void prepareWebView(TabWebView webView) {
        if (webView == null) {
            return;
        }

        navigator.prepare(webView);
    }

    private void applyPageSettings(TabWebView webView, String url) {
        if (webView == null) {
            return;
        }

        navigator.applyPageSettings(webView, url);
    }

    /**
     * Each view is tagged with this manager's id, not the page id. It is wired to the shared
     * clients, so its navigation events come back to this manager. A restored page has its page
     * settings reapplied for its URL.
     */
    protected TabPage createTab() {
        return new TabPage(nextId++, new TabPage.TabHost() {
            @Override
            public void onTabRestored(TabWebView webView, String url) {
                applyPageSettings(webView, url);
            }

            @Override
            public TabWebView createTab() {
                TabWebView webView = new TabWebView(context);
                webView.setTabId(id);

                webView.setWebViewClient(webViewClient);
                webView.setWebChromeClient(chromeClient);

                prepareWebView(webView);

                return webView;
            }
        });
    }

    /**
     * No view counts as finished, so isLoading is false when no page is selected.
     */
    public int getProgress() {
        WebView view = getCurrentTab();

        return view == null ? 100 : view.getProgress();
    }

    /**
     * Rebuilds the pages from the bundle saveState wrote. A null entry is skipped, and cur drops
     * by one for each skipped entry at or before it, so it keeps pointing at the same page.
     * Example: 4 entries, cur 2, entry 1 null gives three pages and cur 1.
     */
    public void restoreState(Bundle state) {
        Parcelable[] list = state.getParcelableArray("LIST");
        if (list == null || list.length == 0) {
            return;
        }

        tabs.clear();

        // CUR is read from pendingState; when activate calls this, that is the same bundle as
        // state.
        int cur = pendingState.getInt("CUR", -1);

        for (int i = 0; i < list.length; i++) {
            TabPage tab = createTab();

            if (list[i] == null) {
                if (i <= cur) {
                    cur--;
                }
                continue;
            }

            tab.setState((Bundle) list[i]);

            tabs.add(tab);
        }

        // A list of null entries only leaves nothing to select.
        if (tabs.isEmpty()) {
            return;
        }

        // A missing CUR, or one pushed to -1 by skipped entries, becomes the first page.
        int index = Math.max(0, cur);
        selectTab(index);
    }

    @Override
    public void resume() {
        TabWebView currentTab = getCurrentTab();

        if (currentTab != null) {
            currentTab.onResume();
        }

        if (active) {
            // Sends a fixed flags value of 9, not the value selectTab computes.
            navigator.onTabSelected(currentTab, 9);
        }
    }

    @Override
    public String getUrl() {
        WebView view = getCurrentTab();

        // While no page is selected, the last known URL is reported from pendingUrl.
        return view == null ? pendingUrl : view.getUrl();
    }

    /**
     * Stores up to six pages before the current one and three after, with CUR rebased into that
     * window. Example: 12 pages with currentIndex 8 gives from 2 and to 12, so 10 states and CUR
     * 6.
     */
    @Override
    public Bundle saveState() {
        Bundle pending = pendingState;

        if (pending != null) {
            return pending;
        }

        Bundle bundle = new Bundle();

        if (getCurrentTab() == null) {
            return bundle;
        }

        bundle.putString("TITLE", getTitle());
        bundle.putString("URL", getUrl());

        int size = tabs.size();

        int from = Math.max(0, currentIndex - 6);
        int to = Math.min(currentIndex + 4, size);

        int newCur = currentIndex - from;

        Bundle[] states = new Bundle[to - from];
        for (int i = from; i < to; i++) {
            states[i - from] = tabs.get(i).saveAndGetState();
        }

        bundle.putParcelableArray("LIST", states);
        bundle.putInt("CUR", newCur);

        return bundle;
    }

    @Override
    public boolean isLoading() {
        return getProgress() < 100;
    }

    @Override
    public void pause() {
        WebView view = getCurrentTab();
        if (view == null) {
            return;
        }

        view.onPause();
    }

    @Override
    public void reload() {
        WebView view = getCurrentTab();

        if (view != null) {
            view.reload();
        }
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public SslCertificate getCertificate() {
        WebView view = getCurrentTab();

        return view == null ? null : view.getCertificate();
    }

    @Override
    public void destroy() {
        webClientHolder.clear();
        chromeClientStore.release();

        navigator.onDestroy();

        for (TabPage tab : tabs) {
            tab.release();
        }

        // currentIndex is left as it was, but getCurrentTab returns null once the list is empty.
        tabs.clear();
    }

    // Decision 3 cancels, 1 opens a new entry, 2 continues in the current view
    @Override
    public boolean shouldOverrideUrl(TabWebView view,
                                     WebResourceRequest request,
                                     String url,
                                     int decision) {

        // Returning true stops the web view from loading the URL itself. Decision 1 loads it in a
        // new page instead. With decision 2, and with any unknown value, the view loads it as
        // usual.
        if (decision == 3) {
            return true;
        } else if (decision == 1) {
            openTab(url);

            return true;
        } else if (decision == 2) {
            if (view != null) {
                view.unlockNavigation();
            }
            discardForwardTabs();
        }

        return false;
    }

    @Override
    public void resumeTimers() {
        WebView currentTab = getCurrentTab();
        if (currentTab == null) {
            return;
        }

        currentTab.resumeTimers();
    }

    @Override
    public void stopLoading() {
        WebView view = getCurrentTab();

        if (view != null) {
            view.stopLoading();
        }
    }

    @Override
    public void goForward() {
        navigateHistory(true);
    }

    @Override
    public void prepare() {
        if (getCurrentTab() == null) {
            return;
        }

    }

    // Lower levels release more entries
    @Override
    public void onTrimMemory(int level) {
        // Level 3 keeps two pages before the current one and one after. Level 2 keeps one before
        // and none after. Level 1 goes through releaseTabs. Any other level does nothing.
        if (level == 3) {
            unloadTabsOutside(2, 1);
        } else if (level == 2) {
            unloadTabsOutside(1, 0);
        } else if (level == 1) {
            releaseTabs();
        }
    }

    @Override
    public void goBack() {
        navigateHistory(false);
    }

    @Override
    public boolean canGoForward() {
        // True if a forward page exists or the view has forward history; these are the two routes
        // navigateHistory can take.
        if (tabs.size() > currentIndex + 1) {
            return true;
        }

        WebView currentView = getCurrentTab();
        return currentView != null && currentView.canGoForward();
    }

    @Override
    public void requestFocus() {
        WebView view = getCurrentTab();

        if (view != null) {
            view.requestFocus();
        }
    }

    @Override
    public void reapplySettings() {
        String url = getUrl();
        TabWebView currentTab = getCurrentTab();

        if (currentTab != null) {
            prepareWebView(currentTab);
            applyPageSettings(currentTab, url);
        }
    }

    @Override
    public Bitmap getFavicon() {
        WebView view = getCurrentTab();

        return view == null ? null : view.getFavicon();
    }

    @Override
    public String getTitle() {
        WebView view = getCurrentTab();

        return view == null ? pendingTitle : view.getTitle();
    }

    @Override
    public boolean canGoBack() {
        if (currentIndex > 0) {
            return true;
        }

        WebView currentView = getCurrentTab();
        return currentView != null && currentView.canGoBack();
    }

    @Override
    public void activate() {
        // resume() runs before the restore, so it only sees a view that was already selected. The
        // pending fields are cleared afterwards so that getUrl, getTitle and saveState read the
        // live views.
        active = true;
        resume();

        if (pendingState != null) {
            restoreState(pendingState);

            pendingState = null;
            pendingUrl = null;
            pendingTitle = null;
        }
    }

    @Override
    public void deactivate() {
        active = false;

        pause();
    }

    @Override
    public TabWebView getCurrentTab() {
        // Out-of-range indices give null. selectTab and openTab use ensureTab, but this getter
        // asks the page through peekTab.
        if (currentIndex < 0 || currentIndex >= tabs.size()) {
            return null;
        }

        return tabs.get(currentIndex).peekTab();
    }

    /**
     * Ignores null, empty or blocked URLs. The same URL reloads with its settings reapplied. A
     * javascript: URL runs only in an existing view. A different URL opens a new page when the
     * navigator asks for one. Otherwise the URL loads in the current view, which is then locked
     * and loses its forward pages.
     */
    @Override
    public void loadUrl(String url) {
        TabWebView webView = getCurrentTab();

        if (url == null || url.isEmpty() || navigator.isBlocked(url)) {
            return;
        }

        String oldUrl = getUrl();
        if (url.equals(oldUrl)) {
            if (webView != null) {
                applyPageSettings(webView, url);
                webView.reload();
                return;
            }
        } else if (URLUtil.isJavaScriptUrl(url)) {
            if (webView != null) {
                webView.loadUrl(url);
            }
            return;
        } else if (webView != null && oldUrl != null && !oldUrl.isEmpty()) {
            if (navigator.shouldOpenNewEntry(webView, url, false)) {
                openTab(url);
                return;
            }
        }

        if (webView != null) {
            applyPageSettings(webView, url);
            webView.loadUrl(url);

            navigator.onNavigate(webView, url);

            webView.lockNavigation();

            discardForwardTabs();
            return;
        }

        // This is also reached when no view exists, including when the URL equals pendingUrl.
        openTab(url);
    }
}
