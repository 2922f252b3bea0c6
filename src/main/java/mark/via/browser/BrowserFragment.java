/*
 * Runs the browser screen. It keeps the list of TabControllers and the index of the current one,
 * shows the current tab's web view in webContainer, and opens its panels as child fragments over
 * R.id.browser_overlay. openTab creates tabs and selectTab shows them; the activate call there
 * leads back to setCurrentWebView. closeTab keeps currentIndex on the same tab or moves it to a
 * neighbour. The web clients report through the BrowserCallback methods at the end. onResume and
 * onHiddenChanged pick up settings and home page changes that other screens flag in DataChecker.
 * Tab states are saved in onSaveInstanceState and rebuilt in onViewCreated.
 */
package mark.via.browser;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import app.browser.tab.TabWebView;
import app.common.download.DownloadManagers;
import app.download.db.model.DownloadTask;
import app.picker.DataChecker;
import app.picker.OpenDocumentContract;
import app.resources.Navigator;
import app.resources.ToastUtils;
import app.browser.util.UrlUtils;
import app.browser.util.WebViewUtils;
import app.tabs.SavedTabState;
import app.tabs.TabListener;
import app.tabs.TabController;
import app.tabs.TabManager;
import app.tabs.UrlHolder;
import app.tabs.UrlSource;
import app.ui.fragment.BaseFragment;
import app.ui.fragment.IntentHandler;
import autodispose2.AutoDispose;
import com.valmeno.scanner.fragment.ScanFragment;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import com.valmeno.support.dialog.DialogBuilder;
import com.valmeno.support.widget.DraggableLayout;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import mark.via.actions.PageActions;
import mark.via.base.KeyboardResizer;
import mark.via.bookmark.FolderDialogFragment;
import mark.via.background.BackgroundManager;
import mark.via.backup2.AppConfig;
import mark.via.backup2.SettingsApplier;
import mark.via.backup2.WebFlags;
import mark.via.bookmark2.CacheTabsFragment;
import mark.via.bookmarks.UrlBundles;
import mark.via.bookmarks.UrlItem;
import mark.via.bookmark.BookmarkDialogFragment;
import mark.via.bookmark.ShortcutDialogFragment;
import mark.via.bookmark3.FavoritesFragment;
import mark.via.dialog.MenuFragment;
import mark.via.dialog.TabListSheet;
import mark.via.dialog.ArgsBuilder;
import mark.via.dialog.FindFragment;
import mark.via.dialog.HostFragment;
import mark.via.download.DownloadController;
import mark.via.download.DownloadDialog;
import mark.via.download.DownloadInfo;
import mark.via.dialog.UrlHeaderFragment;
import mark.via.gip.R;
import mark.via.homepage.HomepageGenerator;
import mark.via.model.ConfigValue;
import mark.via.model.HistoryItem;
import mark.via.pdf.PdfFragment;
import mark.via.search2.SearchFragment;
import mark.via.settings2.SettingsMenuFragment;
import mark.via.settings2.UserAgentFragment;
import mark.via.settings2.ThemeAlphaFragment;
import mark.via.util.FileUtils;
import mark.via.util.StorageUtils;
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
public class BrowserFragment extends BaseFragment implements IntentHandler, BrowserCallback,
        TabListSheet.SheetListener, MenuFragment.MenuListener {

    /**
     * Bundle keys for the saved tab states and the saved current index.
     */
    private static final String KEY_TABS = "tabs";
    private static final String KEY_CURRENT = "current";
    private static final String PAGE_INFO_TAG = "UrlHeaderFragment";

    /**
     * The list order is the order the tab sheet shows and the order the saved states use.
     */
    private final List<TabController> tabs = new ArrayList<>();
    /**
     * -1 means no tab is shown, as at start-up, after the last tab closes, or briefly inside
     * closeTab.
     */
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
    /**
     * Exists only while fullscreen is on; applyFullscreen creates and releases it.
     */
    private KeyboardResizer keyboardResizer;
    /**
     * The web view now inside webContainer. It is kept across a rebuilt view, so onViewCreated can
     * attach it again.
     */
    private TabWebView shownView;
    private static final String TABS_TAG = "TabListSheet";
    private static final String MENU_TAG = "MenuFragment";
    /**
     * The open tab sheet follows the tab list through these (SheetListener.addTabListener/removeTabListener).
     */
    private final List<TabListener> tabListeners = new ArrayList<>();
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * The page's file request waiting on the picker; it is answered with null when nothing is picked.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * The single-uri request from openFileChooser. onFilePicked answers whichever of the two
     * callbacks is set.
     */
    private ValueCallback<Uri> legacyFileCallback;
    /**
     * Registered as a field initialiser, before the fragment is created, as
     * registerForActivityResult requires.
     */
    private final ActivityResultLauncher<String[]> filePicker = registerForActivityResult(new OpenDocumentContract(), this::onFilePicked);

    /**
     * One bridge is shared by every tab through getJsBridge.
     */
    private final JsBridge jsBridge = new BrowserBridge(this);

    public TabController getCurrentTab() {
        // Any out-of-range index, such as -1, gives null, so callers check for null instead of
        // catching an exception.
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
        // The id increments per tab: the first tab gets 1, the next 2, and closing tab 1 does not
        // free 1 for reuse.
        TabController tab = new TabManager.Builder(nextTabId++)
                .setContext(requireActivity())
                .setSavedState(source)
                .setChromeListener(new TabChromeClient(requireActivity(), this))
                .setLoadListener(new PageSettingsClient(this))
                .setWebListener(new BrowserWebClient(this))
                .build();
        tabs.add(tab);
        tabsView.setText(String.valueOf(tabs.size()));
        // The loop runs over a copy, so a listener that removes itself during the callback cannot
        // cause a ConcurrentModificationException.
        for (TabListener listener : new ArrayList<>(tabListeners)) {
            listener.onTabAdded(tab, tabs.size() - 1);
        }
        // Restored tabs and background tabs pass false, so their views are not shown.
        if (select) {
            selectTab(tabs.size() - 1);
        }
        return tab;
    }

    public void selectTab(int index) {
        TabController old = getCurrentTab();
        // Reselecting the current index skips deactivation. The old row is repainted while
        // currentIndex still points at it.
        if (old != null && index != currentIndex) {
            old.deactivate();
            notifyTabChanged(currentIndex);
        }
        // currentIndex is updated before activate, because activate leads back into
        // setCurrentWebView.
        currentIndex = index;
        // activate resumes the tab, and the load listener then hands its view to setCurrentWebView.
        tabs.get(index).activate();
    }

    public void closeTab(int index) {
        // Listeners are told the removed index before the tab is destroyed, so the sheet can drop
        // the matching row.
        TabController tab = tabs.remove(index);
        for (TabListener listener : new ArrayList<>(tabListeners)) {
            listener.onTabRemoved(index);
        }
        tab.destroy();
        tabsView.setText(String.valueOf(tabs.size()));
        // Closing the last tab removes its destroyed view and opens the home page in a fresh
        // selected tab, so the screen never stays empty.
        if (tabs.isEmpty()) {
            currentIndex = -1;
            setCurrentWebView(null);
            openHomepage();
        } else if (index < currentIndex) {
            // The shown tab stays; only its place in the list moves up.
            currentIndex--;
        } else if (index == currentIndex) {
            // Reset before selectTab, so selectTab finds no old tab and does not deactivate the
            // destroyed one. Closing current index 2 of three selects 1, and closing current index
            // 0 selects the tab that has moved into 0. Closing an index after the current one
            // changes nothing.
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
            // With no tab open, the input opens in a new selected tab.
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
            // Progress is forced to 100, so the bar hides and the button reads reload again
            // without waiting for the page.
            setPageProgress(100);
        } else {
            tab.reload();
        }
    }

    /**
     * Loads the generated home page in the current tab.
     */
    public void goHome() {
        // prepareHomepage delivers the home page's URL, which then goes through loadUrl like typed
        // input.
        HomepageGenerator.prepareHomepage(requireContext())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(this::loadUrl, Timber::e);
    }

    /**
     * The address bar: opens the search input over the page, with the current tab's URL (shown as
     * its search words when it is a search) and the page's accent colour. The input closes itself
     * by popping its back-stack entry; what it reports as "input" is loaded: a URL as it is, other
     * text as a search with the chosen engine.
     */
    public void openSearch() {
        FragmentManager fm = getChildFragmentManager();
        // A listener registered for the same key replaces the earlier one, so opening search again
        // does not stack listeners. Input that fixes up to "" is ignored.
        fm.setFragmentResultListener("input", this, (key, result) -> {
            String url = UrlUtils.fixUrlWithSearch(result.getString("input"), AppHolder.getConfig().getSearchUrl());
            if (!url.isEmpty()) {
                loadUrl(url);
            }
        });
        TabController tab = getCurrentTab();
        // Added to the child back stack, which onKeyEvent pops on Back before looking for other
        // panels.
        fm.beginTransaction()
                .add(R.id.browser_overlay, SearchFragment.class, SearchFragment.createArguments("",
                        tab == null ? null : tab.getUrl(), true, shownView == null ? 0 : shownView.getAccentColor()),
                        "SearchFragment")
                .addToBackStack("SearchFragment")
                .commit();
    }

    /**
     * The page icon: opens the page info header with the page's title and URL. Its certificate
     * button (secure pages only) shows the certificate; copy and share take the URL.
     */
    public void showPageInfo() {
        TabController tab = getCurrentTab();
        // The app's own pages (the home page) have no page info.
        if (tab == null || findOpenPanel() != null || !URLUtil.isNetworkUrl(tab.getUrl())) {
            return;
        }
        String url = tab.getUrl();
        String title = tab.getTitle();
        SslCertificate certificate = tab.getCertificate();
        // Bit 1 means the page has a certificate and bit 2 means its URL is stored in the data
        // store. For example, a secure page that is bookmarked gets 3.
        int flag = (certificate != null ? 1 : 0)
                | (url != null && AppHolder.getDataStore().findEntry(url) != null ? 2 : 0);
        UrlHeaderFragment header = new UrlHeaderFragment();
        header.setArguments(ArgsBuilder.create().setGravity(Gravity.TOP).setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .putString("url", url).putString("title", title).putInt("flag", flag).getBundle());
        header.setListener(new UrlHeaderFragment.HeaderActions() {
            @Override
            public void showCertificate() {
                // Every action closes the header first, so no panel stays open under the dialog,
                // chooser or toast.
                closePanel(header);
                // The date format is the default locale's.
                DateFormat format = DateFormat.getDateInstance();
                DialogBuilder.with(requireContext()).setTitle(R.string.page_info_certificate)
                        .setMessageText(getString(R.string.page_info_certificate_details,
                                certificate.getIssuedTo().getCName(), certificate.getIssuedBy().getCName(),
                                format.format(certificate.getValidNotBeforeDate()),
                                format.format(certificate.getValidNotAfterDate())))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }

            @Override
            public void copy() {
                closePanel(header);
                ToastUtils.copy(requireContext(), url, R.string.ms);
            }

            @Override
            public void share() {
                closePanel(header);
                Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TEXT, url);
                startActivity(Intent.createChooser(send, getString(R.string.page_info_share)));
            }
        });
        getChildFragmentManager().beginTransaction().add(R.id.browser_overlay, header, PAGE_INFO_TAG).commit();
    }

    /**
     * Opens the find-in-page bar for the page on screen. Each edit searches the page, the count
     * comes from the page's find listener, and the matches are cleared when the bar closes.
     */
    public void showFind() {
        // The view is captured here, so the bar keeps searching the page it opened on even after
        // the tab changes.
        TabWebView view = shownView;
        if (view == null || findOpenPanel() != null) {
            return;
        }
        FindFragment find = new FindFragment();
        find.setArguments(ArgsBuilder.create().setGravity(Gravity.BOTTOM)
                .setWidth(ViewGroup.LayoutParams.MATCH_PARENT).getBundle());
        find.setListener(new FindFragment.FindListener() {
            @Override
            public void setSearchActive(boolean repeat) {
                // setSearchActive(false) clears the highlights and detaches the count listener,
                // ending the search.
                if (repeat) {
                    view.findNext(true);
                } else {
                    view.clearMatches();
                    view.setFindListener(null);
                }
            }

            @Override
            public void navigate(boolean next) {
                view.findNext(next);
            }

            @Override
            public void onQueryChanged(String query) {
                view.findAllAsync(query);
            }
        });
        // The page's find results update the bar's count.
        view.setFindListener(find::updateCount);
        getChildFragmentManager().beginTransaction().add(R.id.browser_overlay, find, FindFragment.TAG).commit();
    }

    /**
     * The panel open over the page (tab sheet, menu, page info or find bar); one is open at a
     * time, and the back key closes it.
     */
    private Fragment findOpenPanel() {
        // The tab sheet and menu are checked first, then page info, then the find bar, and the
        // first one found is returned.
        for (String tag : new String[]{TABS_TAG, MENU_TAG}) {
            Fragment overlay = getChildFragmentManager().findFragmentByTag(tag);
            if (overlay != null) {
                return overlay;
            }
        }
        Fragment panel = getChildFragmentManager().findFragmentByTag(PAGE_INFO_TAG);
        return panel != null ? panel : getChildFragmentManager().findFragmentByTag(FindFragment.TAG);
    }

    private void closePanel(Fragment panel) {
        getChildFragmentManager().beginTransaction().remove(panel).commit();
    }

    private void onFilePicked(Uri uri) {
        if (fileCallback != null) {
            // A cancelled pick gives a null array, which a file chooser callback treats as nothing
            // chosen.
            fileCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
        }
        if (legacyFileCallback != null) {
            legacyFileCallback.onReceiveValue(uri);
        }
        // Both callbacks are cleared, so a later pick cannot answer a request that is already
        // finished.
        fileCallback = null;
        legacyFileCallback = null;
    }

    private void pickFile(String[] mimeTypes) {
        try {
            filePicker.launch(mimeTypes);
        } catch (ActivityNotFoundException e) {
            // Without a picker app the page is answered at once with null instead of being left
            // waiting.
            onFilePicked(null);
        }
    }

    /**
     * The tab count button: opens the tab sheet over the bottom of the page, listing the tabs with
     * the current one marked. A row selects its tab, its close area or a swipe closes it.
     */
    public void showTabs() {
        if (findOpenPanel() != null) {
            return;
        }
        View root = requireView();
        // Before layout the view's height is 0, so the display height is used. For example, 1800
        // px gives a sheet at most 1200 px high.
        int height = root.getHeight() > 0 ? root.getHeight() : getResources().getDisplayMetrics().heightPixels;
        TabListSheet sheet = new TabListSheet();
        Bundle args = ArgsBuilder.create().setGravity(Gravity.BOTTOM).setWidth(ViewGroup.LayoutParams.MATCH_PARENT).getBundle();
        args.putInt("max_height", height * 2 / 3);
        sheet.setArguments(args);
        // The sheet receives the live tab list and then follows changes through addTabListener.
        sheet.setItems(tabs, currentIndex);
        sheet.setListener(this);
        getChildFragmentManager().beginTransaction().add(R.id.browser_overlay, sheet, TABS_TAG).commit();
    }

    /**
     * The menu button: opens the main menu over the bottom of the page for the current page.
     */
    public void showMenu() {
        if (findOpenPanel() != null) {
            return;
        }
        TabController tab = getCurrentTab();
        MenuFragment menu = new MenuFragment();
        menu.setArguments(ArgsBuilder.create().setGravity(Gravity.BOTTOM).setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .putString("url", tab == null ? null : tab.getUrl())
                .putString("title", tab == null ? null : tab.getTitle()).getBundle());
        menu.setListener(this);
        getChildFragmentManager().beginTransaction().add(R.id.browser_overlay, menu, MENU_TAG).commit();
    }

    /**
     * What a menu item does (longPressed: held down). Items whose screens come with other parts
     * are not handled here and give false: 2 bookmarks, 3 history, 13 saved pages, 18 save page,
     * 19 user agents. 9 only turns the menu's page.
     */
    public boolean onMenuItem(int id, boolean longPressed) {
        // The menu's removal runs first, so a panel an item opens is not refused as a second one.
        getChildFragmentManager().executePendingTransactions();
        // The current tab may be null, and the items that need a page return false in that case.
        TabController tab = getCurrentTab();
        AppConfig config = AppHolder.getConfig();
        WebFlags flags = config.getWebFlags();
        switch (id) {
            case 1:
                // A long press on night mode opens the alpha setting instead of switching.
                if (longPressed) {
                    Navigator.open(this, ThemeAlphaFragment.class);
                    return true;
                }
                // Night mode: the activity is built again in the other theme; the tabs come back
                // from the saved state.
                config.setNightMode(!config.isNightMode());
                requireActivity().recreate();
                return true;
            case 2:
            case 3:
            case 13:
                // Bookmarks, history and saved pages: the records screen on that tab (1, 2, 3).
                openRecords(id == 2 ? 1 : id == 3 ? 2 : 3);
                return true;
            case 4:
                openDownloads();
                return true;
            case 5:
                // Ad blocking is toggled, stored and applied to the current page at once through
                // applyWebFlags.
                flags.setAdBlock(!flags.isAdBlock());
                applyWebFlags(flags);
                return true;
            case 6:
                // Sharing needs a URL, so with no page the item is not handled.
                if (tab == null || tab.getUrl() == null) {
                    return false;
                }
                Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, tab.getTitle()).putExtra(Intent.EXTRA_TEXT, tab.getUrl());
                startActivity(Intent.createChooser(send, getString(R.string.ae)));
                return true;
            case 7:
                return toggleBookmark(tab);
            case 12:
                return addToHome(tab, longPressed);
            case 8:
                // Desktop site: WebFlags bit 11 (isDesktopSite) builds the desktop user agent.
                flags.setDesktopSite(!flags.isDesktopSite());
                applyWebFlags(flags);
                return true;
            case 10:
                Navigator.open(this, SettingsMenuFragment.class);
                return true;
            case 11:
                openHomepage();
                return true;
            case 14:
                showFind();
                return true;
            case 15:
                if (tab != null) {
                    tab.reload();
                }
                return true;
            case 16:
                // The setting is flipped and the status bar and keyboard handling follow it at
                // once.
                config.setFullscreen(!config.isFullscreen());
                applyFullscreen();
                return true;
            case 17:
                // Images: loaded -> blocked -> blocked on mobile data only -> loaded.
                if (flags.isNoImagesOnMobileData()) {
                    flags.setCompat(false);
                    flags.setPopups(true);
                } else if (flags.isImageLoadEnabled()) {
                    flags.setPopups(false);
                } else {
                    flags.setCompat(true);
                }
                applyWebFlags(flags);
                return true;
            case 18:
                return savePage(tab);
            case 19:
                Navigator.open(this, UserAgentFragment.class);
                return true;
            case 20:
                openScanner();
                return true;
            case 21:
                // Finishing the activity ends the browser, and onDestroy then destroys the tabs.
                requireActivity().finish();
                return true;
            default:
                return false;
        }
    }

    /**
     * Menu item 7: removes the page's bookmark, or opens the bookmark dialog to add it; a saved
     * bookmark is told with a toast.
     */
    private boolean toggleBookmark(TabController tab) {
        if (tab == null || tab.getUrl() == null) {
            return false;
        }
        HistoryItem bookmark = AppHolder.getDataStore().findEntry(tab.getUrl());
        // An entry is found by the page's URL, and one with an id of 0 or more is removed by that
        // URL. A missing entry opens the dialog instead.
        if (bookmark != null && bookmark.getId() >= 0) {
            AppHolder.getDataStore().deleteBookmarksByUrl(tab.getUrl());
            ToastUtils.show(requireContext(), getString(R.string.gz, bookmark.getTitle()));
            return true;
        }
        // The listener is registered on the activity's manager before the dialog is shown. A
        // result that holds "id" means the bookmark was saved.
        requireActivity().getSupportFragmentManager().setFragmentResultListener("bookmarkDialogResult", this,
                (key, result) -> {
                    if (result.containsKey("id")) {
                        ToastUtils.show(requireContext(), R.string.hg);
                    }
                });
        BookmarkDialogFragment.newInstanceForUrl(tab.getUrl(), tab.getTitle())
                .show(getChildFragmentManager(), "BookmarkDialogFragment");
        return true;
    }

    /**
     * Menu item 12, add to home: a tap pins a launcher shortcut to the page; a long press opens the
     * home page's favourites with the favourite editor on the page; Back closes them. A changed
     * favourite marks the home page (DataChecker 1), which is written again when next shown.
     */
    private boolean addToHome(TabController tab, boolean longPressed) {
        if (tab == null || tab.getUrl() == null) {
            return false;
        }
        // A tap opens the shortcut dialog, and only a long press opens the favourites page.
        if (!longPressed) {
            ShortcutDialogFragment.newInstance(tab.getUrl(), tab.getTitle())
                    .show(getChildFragmentManager(), "ShortcutDialogFragment");
            return true;
        }
        // The page goes on the child back stack, so Back pops it in onKeyEvent.
        getChildFragmentManager().beginTransaction()
                .add(R.id.browser_overlay, FavoritesFragment.class,
                        FavoritesFragment.createArguments(tab.getUrl(), tab.getTitle()), "FavoritesFragment")
                .addToBackStack("FavoritesFragment")
                .commit();
        return true;
    }

    /**
     * Stores changed web options and applies them: the current page takes them at once.
     */
    private void applyWebFlags(WebFlags flags) {
        // The flags are stored and applied app-wide, then the current tab takes them and reloads.
        // Other tabs take them only through their own reapplySettings.
        AppHolder.getConfig().setWebFlags(flags);
        SettingsApplier.applySettings(requireContext());
        TabController tab = getCurrentTab();
        if (tab != null) {
            tab.reapplySettings();
            tab.reload();
        }
    }

    /**
     * A toolbar gesture's action (R.array.i, chosen in the options screen): 0 none, 1 reload, 2 new
     * tab, 3 close tab, 4/5 previous/next tab, 6 search, 7 find in page, 8 full screen, 9 share.
     * False when there is none, so a long press stays a tap.
     */
    private boolean runGesture(int action) {
        switch (action) {
            case 1:
                reloadOrStop();
                return true;
            case 2:
                // A new tab here means the home page in a new selected tab, the same as menu item
                // 11.
                return onMenuItem(11, false);
            case 3:
                // With no current tab (-1), nothing is closed.
                if (currentIndex >= 0) {
                    closeTab(currentIndex);
                }
                return true;
            case 4:
            case 5:
                if (tabs.size() > 1) {
                    // Adding size - 1 instead of subtracting 1 keeps the sum non-negative before
                    // the modulo. With three tabs, previous from 0 gives (0 + 2) % 3 = 2, and next
                    // from 2 gives (2 + 1) % 3 = 0.
                    selectTab((currentIndex + (action == 5 ? 1 : tabs.size() - 1)) % tabs.size());
                }
                return true;
            case 6:
                openSearch();
                return true;
            case 7:
                return onMenuItem(14, false);
            case 8:
                return onMenuItem(16, false);
            case 9:
                return onMenuItem(6, false);
            default:
                return false;
        }
    }

    /**
     * The settings screens changed the web options (DataChecker flag 158): they are applied again,
     * and each tab takes them on its next load.
     */
    private void applyChangedSettings() {
        DataChecker checker = DataChecker.getInstance();
        // The flag is cleared before the settings are applied, so each change is handled once even
        // though both onResume and onHiddenChanged call this.
        if (!checker.isChecked(158)) {
            return;
        }
        checker.uncheck(158);
        SettingsApplier.applySettings(requireContext());
        // Every tab takes the new settings, not only the shown one.
        for (TabController tab : tabs) {
            tab.reapplySettings();
        }
        applyNightOverlay();
    }

    /**
     * In night mode the pages lie under a black layer of the chosen alpha (night-mode settings).
     */
    private void applyNightOverlay() {
        AppConfig config = AppHolder.getConfig();
        // The alpha goes into Color.argb, whose range is 0 to 255: 0 leaves pages unchanged and
        // 128 darkens them by about half. Outside night mode the layer is removed.
        webContainer.setForeground(config.isNightMode() ? new ColorDrawable(Color.argb(config.getThemeAlpha(), 0, 0, 0)) : null);
    }

    private void applyFullscreen() {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
                requireActivity().getWindow(), requireActivity().getWindow().getDecorView());
        // This runs on every resume, so the window always follows the stored setting.
        if (AppHolder.getConfig().isFullscreen()) {
            controller.hide(WindowInsetsCompat.Type.statusBars());
            // Without the status bar the window no longer resizes for the keyboard: the resizer does.
            if (keyboardResizer == null) {
                keyboardResizer = new KeyboardResizer(requireActivity());
                keyboardResizer.registerLayoutListener();
            }
        } else {
            controller.show(WindowInsetsCompat.Type.statusBars());
            if (keyboardResizer != null) {
                keyboardResizer.unregisterLayoutListener();
                keyboardResizer.release();
                keyboardResizer = null;
            }
        }
    }

    private void notifyTabChanged(int index) {
        // Out-of-range indexes, such as -1 or a removed position, are ignored.
        if (index < 0 || index >= tabs.size()) {
            return;
        }
        for (TabListener listener : new ArrayList<>(tabListeners)) {
            listener.onTabChanged(tabs.get(index), index);
        }
    }

    private void closeOverlay(String tag) {
        Fragment overlay = getChildFragmentManager().findFragmentByTag(tag);
        if (overlay != null) {
            closePanel(overlay);
        }
    }

    @Override
    public void addTabListener(TabListener listener) {
        tabListeners.add(listener);
    }

    @Override
    public void removeTabListener(TabListener listener) {
        tabListeners.remove(listener);
    }

    @Override
    public void onClose() {
        // The sheet asked to close, so only it is removed.
        closeOverlay(TABS_TAG);
    }

    @Override
    public void onSelect(int position) {
        closeOverlay(TABS_TAG);
        // The sheet always closes. A tap on the current tab only closes it and does not reselect.
        if (position >= 0 && position < tabs.size() && position != currentIndex) {
            selectTab(position);
        }
    }

    @Override
    public void onDelete(int position) {
        // The sheet stays open after a delete; it learns of the removal through onTabRemoved.
        if (position >= 0 && position < tabs.size()) {
            closeTab(position);
        }
    }

    @Override
    public void onDismiss() {
        closeOverlay(MENU_TAG);
    }

    @Override
    public boolean onOptionSelected(int id) {
        // The menu sends long presses here, and its exit button (21), which is a plain tap.
        return onMenuItem(id, id != 21);
    }

    @Override
    public void onMenuItemClick(int id) {
        // A plain tap always passes false.
        onMenuItem(id, false);
    }

    @Override
    public void setBusy(boolean busy) {
    }

    /**
     * The home page's logo (bridge cmd 257): opens the records screen on its bookmarks tab.
     */
    public void openBookmarks() {
        openRecords(1);
    }

    /**
     * The records screen (bookmarks 1, history 2, saved pages 3) over the browser. What it picks
     * comes back as the activity's fragment result "result" (onRecordsResult).
     */
    private void openRecords(int page) {
        // The argument true and the page number are handed to CacheTabsFragment.createArguments.
        Navigator.open(this, CacheTabsFragment.class, CacheTabsFragment.createArguments(true, page));
    }

    /**
     * The URLs picked on the records screen (UrlBundles): where 0 loads in this tab, 1 in a new
     * tab shown at once, 2 in a tab opened in the background.
     */
    private void onRecordsResult(String key, Bundle result) {
        // A bundle UrlBundles cannot read gives null, and nothing opens.
        List<UrlItem> items = UrlBundles.fromBundle(result);
        if (items == null) {
            return;
        }
        // Items run in order, so several items for the current tab replace one another. For
        // example, two items with where 0 leave the second URL loaded.
        for (UrlItem item : items) {
            if (item.getWhere() == 0) {
                loadUrl(item.getUrl());
            } else {
                openTab(new UrlHolder(item.getUrl()), item.getWhere() == 1);
            }
        }
    }

    /**
     * Saves the current page as a web archive (.mht) in the saved-pages directory that the data
     * store's DirectoryPageScanner lists, named after the page's title.
     */
    private boolean savePage(TabController tab) {
        // Saving needs a web view and a URL.
        if (tab == null || tab.getCurrentTab() == null || tab.getUrl() == null) {
            return false;
        }
        String dir = FileUtils.getDirPath(requireContext(), "offline");
        // Each run of path-reserved characters or whitespace becomes one space. For example, "a/b:
        // c" becomes "a b c".
        String name = tab.getTitle() == null ? "" : tab.getTitle().replaceAll("[\\\\/:*?\"<>|\\s]+", " ").trim();
        if (name.isEmpty()) {
            // A title that empties out falls back to the host, then to "page".
            name = UrlUtils.getHost(tab.getUrl(), false);
        }
        if (name == null || name.isEmpty()) {
            name = "page";
        }
        // The name is cut to 64 characters before the extension. A missing directory counts as a
        // failed save.
        boolean saved = dir != null && WebViewUtils.saveArchive(tab.getCurrentTab(),
                FileUtils.createPath(dir, name.length() > 64 ? name.substring(0, 64) : name, ".mht"));
        ToastUtils.show(requireContext(), saved ? R.string.records_page_saved : R.string.records_page_not_saved);
        // The item counts as handled even when saving fails, since the toast reports the outcome.
        return true;
    }

    /**
     * Shows a PDF file (a file:// or content:// URI, or a plain path) in the PDF viewer page, over
     * the hidden browser; Back returns to the browser. The downloads and saved-pages screens call it.
     */
    public void openPdf(String path, String name) {
        Bundle args = new Bundle();
        args.putString("pdfPath", path);
        args.putString("pdfName", name);
        Navigator.open(this, PdfFragment.class, args);
    }

    /**
     * The scan item: opens the QR scanner over the hidden browser. The text it reads comes back as
     * the result "qrcode" and is loaded: a URL as it is, other text as a search.
     */
    public void openScanner() {
        FragmentManager fm = getParentFragmentManager();
        // The listener goes on the parent manager, where the scanner's "qrcode" result arrives,
        // and it replaces any earlier one for that key. Text that fixes up to "" is ignored.
        fm.setFragmentResultListener("qrcode", this, (key, result) -> {
            String url = UrlUtils.fixUrlWithSearch(result.getString("qrcode"), AppHolder.getConfig().getSearchUrl());
            if (!url.isEmpty()) {
                loadUrl(url);
            }
        });
        Navigator.open(this, ScanFragment.class);
    }

    /**
     * Menu item 4 and the download notifications: the downloads screen (HostFragment with
     * DownloadFragment) as a page over the hidden browser; Back returns to the browser.
     */
    public void openDownloads() {
        FragmentManager fm = getParentFragmentManager();
        // An open downloads screen is not opened a second time.
        if (fm.findFragmentByTag("HostFragment") != null) {
            return;
        }
        Navigator.open(this, HostFragment.class, ArgsBuilder.create().setGravity(Gravity.BOTTOM)
                .setWidth(ViewGroup.LayoutParams.MATCH_PARENT).setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                .getBundle());
    }

    /**
     * The page's download, confirmed in DownloadDialog: the file is created in the shared
     * downloads and the task is handed to the download manager, with the page's user agent, its
     * cookies and the page as Referer.
     */
    private void startDownload(DownloadInfo info) {
        android.content.Context context = requireContext();
        // A null uri means the file could not be created, and the download stops with a toast.
        Uri uri = StorageUtils.createDownloadUri(context, Environment.DIRECTORY_DOWNLOADS, info.getFileName(), info.getMimeType());
        if (uri == null) {
            ToastUtils.show(context, R.string.ee);
            return;
        }
        DownloadTask task = new DownloadTask();
        // The task's name is read back from the created uri.
        task.setName(StorageUtils.getFileName(context, uri));
        task.setDirectory(Environment.DIRECTORY_DOWNLOADS);
        task.setUrl(info.getUrl());
        task.setMimeType(info.getMimeType());
        task.setUri(uri);
        // A size of 0 or less, meaning unknown, is stored as -1.
        task.setTotalBytes(info.getSize() > 0 ? info.getSize() : -1);
        task.setStatus(8);
        task.setPriority(90);
        task.setNotify(true);
        if (info.getUserAgent() != null) {
            task.putHeader("User-Agent", info.getUserAgent());
        }
        // Cookies are taken for the download URL, not for the page.
        String cookies = CookieManager.getInstance().getCookie(info.getUrl());
        if (cookies != null) {
            task.putHeader("Cookie", cookies);
        }
        TabController tab = getCurrentTab();
        // Only a network page is sent as Referer, so the app's own file pages are never sent.
        if (tab != null && URLUtil.isNetworkUrl(tab.getUrl())) {
            task.putHeader("Referer", tab.getUrl());
        }
        long id = DownloadManagers.get(context).insert(task);
        // The download is started only when the insert returns an id above 0.
        if (id > 0) {
            DownloadController.start(context, id);
        }
    }

    /**
     * The favourites (DataChecker flag 1 or 13) or the home design (12) changed while the browser
     * was away: the home page is written again, and the tabs that show it reload it.
     */
    private void refreshHomepage() {
        DataChecker checker = DataChecker.getInstance();
        // The method does nothing unless one of the three flags is set.
        if (!checker.isChecked(1) && !checker.isChecked(13) && !checker.isChecked(12)) {
            return;
        }
        // The home page is transparent (PageSettingsClient): its design's background lies behind it.
        webContainer.setBackground(BackgroundManager.createBackground(requireContext()));
        HomepageGenerator.prepareHomepage(requireContext())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(url -> {
                    for (TabController tab : tabs) {
                        // Only tabs whose URL equals the rewritten home page's URL reload; other
                        // tabs keep their pages.
                        if (url.equals(tab.getUrl())) {
                            tab.reload();
                        }
                    }
                }, Timber::e);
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
        if (intent != null && "mark.via.DOWNLOADER".equals(intent.getAction())) {
            // The download notifications' tap. On a fresh start the home page still opens under
            // the downloads.
            openDownloads();
            // True only when tabs already exist. On a fresh start the caller therefore still opens
            // the home page.
            return !tabs.isEmpty();
        }
        Uri data = intent == null ? null : intent.getData();
        // Only a VIEW intent carrying data is handled, and anything else returns false.
        if (data == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
            return false;
        }
        // A URL handed on from a page over the browser (About's update check) shows in the browser:
        // the pages stacked over it close first, as after a pick on the records screen.
        getParentFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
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
        // "result" is the records screen's key and, as shouldBlockUrl notes, the folder dialog's
        // too.
        getParentFragmentManager().setFragmentResultListener("result", this, this::onRecordsResult);
        webContainer = view.findViewById(R.id.browser_web);
        webContainer.setBackground(BackgroundManager.createBackground(requireContext()));
        fullscreenContainer = view.findViewById(R.id.browser_fullscreen);
        applyNightOverlay();
        // The bottom bar's gestures (options screen): a long press on a button, a swipe of the bar.
        AppConfig config = AppHolder.getConfig();
        int[] buttons = {R.id.browser_back, R.id.browser_forward, R.id.browser_home, R.id.browser_tabs, R.id.browser_menu};
        for (int i = 0; i < buttons.length; i++) {
            final int index = i;
            // Buttons 0 to 4 use gesture slots 0 to 4. For example, a long press on the tabs
            // button runs slot 3. With the option off, or for action 0, false is returned, so the
            // press stays an ordinary click.
            view.findViewById(buttons[i]).setOnLongClickListener(v -> config.isToolbarPrimaryOption() && runGesture(config.getGestureAction(index)));
        }
        DraggableLayout bar = view.findViewById(R.id.browser_bar);
        bar.setInterceptTouchEvent(true);
        bar.setOnDragListener(forward -> {
            if (config.isToolbarSecondaryOption()) {
                // A forward swipe runs slot 5 and a backward swipe runs slot 6.
                runGesture(config.getGestureAction(forward ? 5 : 6));
            }
        });

        // The tab list lives in the fragment, not the view, so it survives a rebuilt view.
        if (!tabs.isEmpty()) {
            // The view was rebuilt (night-mode switch): show the current tab again.
            TabWebView current = shownView;
            // shownView is cleared first; otherwise setCurrentWebView would see the same view and
            // return without adding it to the new container.
            shownView = null;
            setCurrentWebView(current);
            return;
        }

        // Settings must be applied before the first web view is configured.
        SettingsApplier.applySettings(requireContext());
        Parcelable[] saved = savedInstanceState == null ? null : savedInstanceState.getParcelableArray(KEY_TABS);
        if (saved != null && saved.length > 0) {
            for (Parcelable state : saved) {
                // Each restored tab opens in the background, then the saved index is clamped. For
                // example, a saved index of 5 with three restored tabs selects 2.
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
        // States are saved in list order, so KEY_CURRENT still indexes the same tab after a
        // restore.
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
            // Only the current tab is resumed, matching onPause, which pauses only that tab.
            tab.resume();
            tab.resumeTimers();
        }
        // Settings are applied before the home page is refreshed, so a rewritten home page loads
        // under the new settings.
        applyChangedSettings();
        applyFullscreen();
        refreshHomepage();
    }

    /**
     * Pages pushed over the browser hide it without pausing it; coming back counts as a resume.
     * The page that was on top is torn down after the browser shows again (the home design screen
     * flags the home page in its onDestroy), so the check waits for the next main-loop turn.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            new Handler(Looper.getMainLooper()).post(() -> {
                // The check is repeated inside the post, because the fragment may have been hidden
                // or detached before it runs.
                if (isAdded() && !isHidden()) {
                    applyChangedSettings();
                    applyFullscreen();
                    refreshHomepage();
                }
            });
        }
    }

    @Override
    public void onPause() {
        // The tab is paused before super.onPause.
        TabController tab = getCurrentTab();
        if (tab != null) {
            tab.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Every tab's web view is destroyed here, then the list is emptied.
        for (TabController tab : tabs) {
            tab.destroy();
        }
        tabs.clear();
        super.onDestroy();
    }

    /**
     * Shell gives every key here first. Back leaves fullscreen video, then closes an open panel,
     * then goes back in the page history; anything else is left to the activity.
     */
    public boolean onKeyEvent(KeyEvent event) {
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        // Down and up are both consumed, but the action runs only on up, so the activity never
        // sees half a Back press.
        boolean up = event.getAction() == KeyEvent.ACTION_UP;
        // Fullscreen video comes first, then the child back stack, then a panel, then page
        // history.
        if (fullscreenContainer.getVisibility() == View.VISIBLE) {
            if (up) {
                hideCustomView();
            }
            return true;
        }
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            // The search input closes through its back-stack entry.
            if (up) {
                getChildFragmentManager().popBackStack();
            }
            return true;
        }
        Fragment panel = findOpenPanel();
        if (panel != null) {
            if (up) {
                closePanel(panel);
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
        // Anything not handled here returns false and is left to the activity.
        return false;
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus returns to the page when the window regains focus.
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
        // The same view is a no-op, which avoids removing and re-adding the view the container
        // already holds.
        if (webView == shownView) {
            return;
        }
        if (shownView != null) {
            webContainer.removeView(shownView);
        }
        shownView = webView;
        if (webView != null) {
            // A view can have only one parent, and addView throws IllegalStateException otherwise,
            // so a view still attached elsewhere is detached first.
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
        // The address bar shows the title passed here.
        addressView.setText(title);
        // A lock icon is shown when a certificate is present, and the page icon otherwise.
        iconView.setImageResource(certificate != null ? R.drawable.browser_lock : R.drawable.browser_page);
    }

    /**
     * Records the visit in the history; the app's own pages are not recorded.
     */
    @Override
    public void recordHistory(String title, String webviewUrl) {
        // Empty URLs and the app's own pages are never recorded.
        if (webviewUrl == null || webviewUrl.isEmpty() || isAppPage(webviewUrl)) {
            return;
        }
        PageActions.addHistory(requireContext(), webviewUrl, title);
    }

    @Override
    public void notifyTabUpdated(int tabId) {
        // Tabs are found by id, since their positions move as tabs close.
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).getId() == tabId) {
                notifyTabChanged(i);
                return;
            }
        }
    }

    @Override
    public void setPageProgress(int progress) {
        progressBar.setProgress(progress);
        // At 100 or more the bar hides and the button reads reload; below that it reads stop.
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

    /**
     * Marks the page icon while the page has blocked requests. Called from request threads too.
     */
    @Override
    public void setRequestsBlocked(boolean blocked) {
        // iconView is copied to a local and the change is posted to its thread, because request
        // threads call this too.
        ImageView icon = iconView;
        if (icon != null) {
            icon.post(() -> icon.setImageTintList(blocked
                    ? ColorStateList.valueOf(icon.getContext().getColor(R.color.adblock_blocked)) : null));
        }
    }

    /**
     * The app's own pages (the generated home page) get full progress and no records.
     */
    @Override
    public boolean isAppPage(String url) {
        return url != null && url.startsWith("file://" + requireContext().getFilesDir().getAbsolutePath());
    }

    @Override
    public boolean shouldBlockUrl(String url) {
        // A bookmark folder on the home page links to folder://<name>: its bookmarks open to pick
        // one, which comes back through the "result" listener.
        if (url != null && url.startsWith("folder://")) {
            FolderDialogFragment.newInstance(Uri.decode(url.substring(9))).show(getChildFragmentManager(), "FolderDialogFragment");
            return true;
        }
        return false;
    }

    @Override
    public WebResourceResponse interceptRequestCallback(WebResourceRequest request, String url, String pageUrl) {
        return PageFilter.intercept(request, url, pageUrl);
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // The page's site settings may turn downloads off (SiteSettingsFragment).
        TabController tab = getCurrentTab();
        // With the site's own settings on, its downloads choice is used with the global value as
        // its default; otherwise only the global value applies.
        ConfigValue site = AppHolder.getDataStore().getSiteSetting(UrlUtils.getHost(tab == null ? null : tab.getUrl(), false));
        if (!(site.isEnabled() ? site.isDownloadsAllowed(SettingsApplier.downloadsAllowed) : SettingsApplier.downloadsAllowed)) {
            ToastUtils.show(requireContext(), R.string.site_downloads_off);
            return;
        }
        DownloadDialog dialog = DownloadDialog.newInstance(new DownloadInfo(url, null, userAgent, contentDisposition, mimeType, contentLength));
        // Nothing is downloaded until the dialog confirms, which then runs startDownload.
        dialog.setCallback(this::startDownload);
        dialog.show(getChildFragmentManager(), "DownloadDialog");
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        // Stored before pickFile, so a failing launch can answer it through onFilePicked(null).
        legacyFileCallback = uploadMsg;
        pickFile(new String[]{"*/*"});
    }

    @Override
    public boolean onFileChooser(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        fileCallback = callback;
        // The picker filters by MIME type; accept entries such as ".pdf" are not types and are left out.
        List<String> types = new ArrayList<>();
        for (String type : params == null ? new String[0] : params.getAcceptTypes()) {
            if (type.contains("/")) {
                types.add(type.trim());
            }
        }
        pickFile(types.isEmpty() ? new String[]{"*/*"} : types.toArray(new String[0]));
        return true;
    }

    @Override
    public void onShowCustomView(View view, int orientation, WebChromeClient.CustomViewCallback callback) {
        // Kept for hideCustomView, which tells the page once that it left fullscreen.
        customViewCallback = callback;
        fullscreenContainer.addView(view);
        fullscreenContainer.setVisibility(View.VISIBLE);
        // The fullscreen flag hides the status bar while the video covers the screen.
        requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void hideCustomView() {
        fullscreenContainer.removeAllViews();
        fullscreenContainer.setVisibility(View.GONE);
        requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The page is told once that it left fullscreen, also when the page itself asked to leave.
        WebChromeClient.CustomViewCallback callback = customViewCallback;
        customViewCallback = null;
        if (callback != null) {
            callback.onCustomViewHidden();
        }
    }

    @Override
    public boolean injectPageScripts(WebView webView) {
        PageFilter.inject(webView);
        return true;
    }

    @Override
    public void requestNewWindow(boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // window.open: a blank tab whose new view the page's transport takes, then shown.
        TabController tab = openTab(new UrlHolder(""), false);
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(tab.getCurrentTab());
        resultMsg.sendToTarget();
        // The index is looked up with indexOf rather than assumed to be the last position.
        selectTab(tabs.indexOf(tab));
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
