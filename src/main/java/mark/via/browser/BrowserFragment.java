package mark.via.browser;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.browser.tab.TabWebView;
import app.tabs.SavedTabState;
import app.tabs.TabController;
import app.tabs.TabManager;
import app.tabs.UrlHolder;
import app.tabs.UrlSource;
import app.ui.fragment.BaseFragment;
import app.ui.fragment.IntentHandler;
import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import mark.via.backup2.SettingsApplier;
import mark.via.gip.R;
import mark.via.homepage.HomepageGenerator;
import mark.via.util.BackgroundTaskRunner;
import mark.via.viewmodel.AppHolder;
import mark.via.web.chrome.BrowserCallback;
import mark.via.web.chrome.BrowserWebClient;
import mark.via.web.chrome.JsBridge;
import mark.via.web.chrome.PageSettingsClient;
import mark.via.web.chrome.TabChromeClient;
import timber.log.Timber;

/**
 * The browser screen. It owns the tabs, shows the current tab's web view, and answers the web
 * clients through BrowserCallback.
 */
public class BrowserFragment extends BaseFragment implements IntentHandler, BrowserCallback {

    private static final String KEY_TABS = "tabs";
    private static final String KEY_CURRENT = "current";

    private final List<TabController> tabs = new ArrayList<>();
    private int currentIndex = -1;
    /**
     * Tab ids are never reused, since views and TabStateManager keep them.
     */
    private int nextTabId = 1;

    private TextView addressView;
    private ImageView iconView;
    private TextView reloadView;
    private TextView tabsView;
    private ProgressBar progressBar;
    private FrameLayout webContainer;
    private FrameLayout fullscreenContainer;
    private TabWebView shownView;

    private final JsBridge jsBridge = new JsBridge() {
    };

    public TabController getCurrentTab() {
        return currentIndex < 0 || currentIndex >= tabs.size() ? null : tabs.get(currentIndex);
    }

    public List<TabController> getTabs() {
        return tabs;
    }

    /**
     * Creates a tab from the source. The new tab is shown when select is true; otherwise it opens
     * in the background.
     */
    public TabController openTab(UrlSource source, boolean select) {
        TabController tab = new TabManager.Builder(nextTabId++)
                .setContext(requireActivity())
                .setSavedState(source)
                .setChromeListener(new TabChromeClient(requireActivity(), this))
                .setLoadListener(new PageSettingsClient(this))
                .setWebListener(new BrowserWebClient(this))
                .build();
        tabs.add(tab);
        tabsView.setText(String.valueOf(tabs.size()));
        if (select) {
            selectTab(tabs.size() - 1);
        }
        return tab;
    }

    public void selectTab(int index) {
        TabController old = getCurrentTab();
        if (old != null && index != currentIndex) {
            old.deactivate();
        }
        currentIndex = index;
        // activate resumes the tab, and the load listener then hands its view to setCurrentWebView.
        tabs.get(index).activate();
    }

    public void closeTab(int index) {
        TabController tab = tabs.remove(index);
        tab.destroy();
        tabsView.setText(String.valueOf(tabs.size()));
        if (tabs.isEmpty()) {
            currentIndex = -1;
            setCurrentWebView(null);
            openHomepage();
        } else if (index <= currentIndex) {
            currentIndex = -1;
            selectTab(Math.max(0, index - 1));
        }
    }

    /**
     * Loads typed or received input in the current tab, opening a tab when there is none.
     */
    public void loadUrl(String url) {
        TabController tab = getCurrentTab();
        if (tab == null) {
            openTab(new UrlHolder(url), true);
        } else {
            tab.loadUrl(url);
        }
    }

    public void goBack() {
        TabController tab = getCurrentTab();
        if (tab != null && tab.canGoBack()) {
            tab.goBack();
        }
    }

    public void goForward() {
        TabController tab = getCurrentTab();
        if (tab != null && tab.canGoForward()) {
            tab.goForward();
        }
    }

    public void reloadOrStop() {
        TabController tab = getCurrentTab();
        if (tab == null) {
            return;
        }
        if (tab.isLoading()) {
            tab.stopLoading();
            setPageProgress(100);
        } else {
            tab.reload();
        }
    }

    /**
     * Loads the generated home page in the current tab.
     */
    public void goHome() {
        HomepageGenerator.prepareHomepage(requireContext())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(this::loadUrl, Timber::e);
    }

    /**
     * The address bar: opens the search input.
     */
    public void openSearch() {
    }

    /**
     * The page icon: opens the page info header.
     */
    public void showPageInfo() {
    }

    /**
     * The tab count button: opens the tab sheet.
     */
    public void showTabs() {
    }

    /**
     * The menu button: opens the main menu.
     */
    public void showMenu() {
    }

    private void openHomepage() {
        HomepageGenerator.prepareHomepage(requireContext())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(url -> openTab(new UrlHolder(url), true), Timber::e);
    }

    /**
     * A VIEW intent with a URL opens that URL in a new tab.
     */
    private boolean openIntent(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
            return false;
        }
        openTab(new UrlHolder(data.toString()), true);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.browser, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        addressView = view.findViewById(R.id.browser_address);
        iconView = view.findViewById(R.id.browser_icon);
        reloadView = view.findViewById(R.id.browser_reload);
        tabsView = view.findViewById(R.id.browser_tabs);
        addressView.setOnClickListener(v -> openSearch());
        iconView.setOnClickListener(v -> showPageInfo());
        reloadView.setOnClickListener(v -> reloadOrStop());
        view.findViewById(R.id.browser_back).setOnClickListener(v -> goBack());
        view.findViewById(R.id.browser_forward).setOnClickListener(v -> goForward());
        view.findViewById(R.id.browser_home).setOnClickListener(v -> goHome());
        tabsView.setOnClickListener(v -> showTabs());
        view.findViewById(R.id.browser_menu).setOnClickListener(v -> showMenu());
        progressBar = view.findViewById(R.id.browser_progress);
        webContainer = view.findViewById(R.id.browser_web);
        fullscreenContainer = view.findViewById(R.id.browser_fullscreen);

        if (!tabs.isEmpty()) {
            // The view was rebuilt (night-mode switch): show the current tab again.
            TabWebView current = shownView;
            shownView = null;
            setCurrentWebView(current);
            return;
        }

        // Settings must be applied before the first web view is configured.
        SettingsApplier.applySettings(requireContext());
        Parcelable[] saved = savedInstanceState == null ? null : savedInstanceState.getParcelableArray(KEY_TABS);
        if (saved != null && saved.length > 0) {
            for (Parcelable state : saved) {
                openTab(new SavedTabState((Bundle) state), false);
            }
            selectTab(Math.min(savedInstanceState.getInt(KEY_CURRENT), tabs.size() - 1));
        } else if (!openIntent(requireActivity().getIntent())) {
            openHomepage();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle[] states = new Bundle[tabs.size()];
        for (int i = 0; i < states.length; i++) {
            states[i] = tabs.get(i).saveState();
        }
        outState.putParcelableArray(KEY_TABS, states);
        outState.putInt(KEY_CURRENT, currentIndex);
    }

    @Override
    public void onResume() {
        super.onResume();
        TabController tab = getCurrentTab();
        if (tab != null) {
            tab.resume();
            tab.resumeTimers();
        }
    }

    @Override
    public void onPause() {
        TabController tab = getCurrentTab();
        if (tab != null) {
            tab.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        for (TabController tab : tabs) {
            tab.destroy();
        }
        tabs.clear();
        super.onDestroy();
    }

    /**
     * Shell gives every key here first. Back leaves fullscreen video, then goes back in the page
     * history; anything else is left to the activity.
     */
    public boolean onKeyEvent(KeyEvent event) {
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        boolean up = event.getAction() == KeyEvent.ACTION_UP;
        if (fullscreenContainer.getVisibility() == View.VISIBLE) {
            if (up) {
                hideCustomView();
            }
            return true;
        }
        TabController tab = getCurrentTab();
        if (tab != null && tab.canGoBack()) {
            if (up) {
                tab.goBack();
            }
            return true;
        }
        return false;
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus && shownView != null) {
            shownView.requestFocus();
        }
    }

    @Override
    public boolean handleIntent(Intent data) {
        return openIntent(data);
    }

    @Override
    public void setCurrentWebView(TabWebView webView) {
        if (webView == shownView) {
            return;
        }
        if (shownView != null) {
            webContainer.removeView(shownView);
        }
        shownView = webView;
        if (webView != null) {
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webContainer.addView(webView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void setUrlTitle(String url) {
        addressView.setText(url);
    }

    @Override
    public void updateSslInfo(String title, String webviewUrl, SslCertificate certificate) {
        addressView.setText(title);
        iconView.setImageResource(certificate != null ? R.drawable.browser_lock : R.drawable.browser_page);
    }

    /**
     * Records the visit in the history; the app's own pages are not recorded.
     */
    @Override
    public void updatePageInfo(String title, String webviewUrl) {
        if (webviewUrl == null || webviewUrl.isEmpty() || isBlockedUrl(webviewUrl)) {
            return;
        }
        BackgroundTaskRunner.execute(() -> AppHolder.getDataStore().updateName(webviewUrl, title));
    }

    @Override
    public void resetTabState(int tabId) {
    }

    @Override
    public void setPageProgress(int progress) {
        progressBar.setProgress(progress);
        progressBar.setVisibility(progress >= 100 ? View.INVISIBLE : View.VISIBLE);
        reloadView.setText(progress >= 100 ? R.string.browser_reload : R.string.browser_stop);
    }

    /**
     * The page's accent colour tints the progress bar; 0 restores the default.
     */
    @Override
    public void setProgressColor(int color) {
        progressBar.setProgressTintList(color == 0 ? null : ColorStateList.valueOf(color));
    }

    @Override
    public void setLoadingBlocked(boolean blocked) {
    }

    /**
     * The app's own pages (the generated home page) get full progress and no records.
     */
    @Override
    public boolean isBlockedUrl(String webviewUrl) {
        return webviewUrl != null && webviewUrl.startsWith("file://" + requireContext().getFilesDir().getAbsolutePath());
    }

    @Override
    public boolean shouldBlockUrl(String webviewUrl) {
        return false;
    }

    @Override
    public WebResourceResponse interceptRequestCallback(WebResourceRequest request, String webviewUrl, String pageUrl) {
        return null;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
    }

    @Override
    public void onFileSelected(ValueCallback<Uri> uploadMsg) {
        uploadMsg.onReceiveValue(null);
    }

    @Override
    public boolean onFileChooser(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        callback.onReceiveValue(null);
        return true;
    }

    @Override
    public void onShowCustomView(View view, int orientation, WebChromeClient.CustomViewCallback callback) {
        fullscreenContainer.addView(view);
        fullscreenContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideCustomView() {
        fullscreenContainer.removeAllViews();
        fullscreenContainer.setVisibility(View.GONE);
    }

    @Override
    public boolean handleNewTab(WebView webView) {
        return true;
    }

    @Override
    public void requestNewWindow(boolean isOpenTab, boolean isUserGesture, Message resultMsg) {
    }

    @Override
    public JsBridge getJsBridge() {
        return jsBridge;
    }

    @Override
    public boolean onLongClick() {
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
