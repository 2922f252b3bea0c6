/*
 * Passes calls from page JavaScript to BrowserFragment. Each method that acts on the screen posts
 * its work to a main-thread handler, and the posted work checks isAdded before touching the
 * fragment. getInstalledAddonID is the one method that returns a value, so it runs directly on the
 * caller's thread.
 */
package mark.via.browser;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import app.browser.util.UrlUtils;
import mark.via.actions.SiteActions;
import mark.via.viewmodel.AppHolder;
import mark.via.web.chrome.JsBridge;

/**
 * The "via" object the browser hands to pages. The generated home page calls it: search(q) from its
 * search box and cmd(257) from its logo. Pages call it on a background thread, so each call is
 * carried out on the main thread while the browser screen is there.
 */
public class BrowserBridge implements JsBridge {
    /**
     * The home page's logo link: opens the bookmarks.
     */
    public static final int CMD_BOOKMARKS = 257;

    private final BrowserFragment fragment;
    /**
     * Bound to the main looper, so every posted action runs on the UI thread whichever thread the
     * page calls from.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BrowserBridge(BrowserFragment fragment) {
        this.fragment = fragment;
    }

    @JavascriptInterface
    public void cmd(int command) {
        mainHandler.post(() -> {
            // isAdded is checked when the post runs, not when the call arrives, because the
            // fragment may be detached in between. Any command other than 257 is dropped.
            if (command == CMD_BOOKMARKS && fragment.isAdded()) {
                fragment.openBookmarks();
            }
        });
    }

    /**
     * The add-on pages' install button: after the user confirms, installs the add-on the JSON
     * describes, or uninstalls it when it is installed.
     */
    @JavascriptInterface
    public void addon(String info) {
        mainHandler.post(() -> {
            if (fragment.isAdded()) {
                // The info string is passed on unchanged; SiteActions does the parsing and shows
                // the confirmation.
                SiteActions.toggleAddon(fragment.requireActivity(), info);
            }
        });
    }

    /**
     * The ids of the installed add-ons as a JSON array, for the add-on pages to mark them.
     */
    @JavascriptInterface
    public String getInstalledAddonID() {
        // No post here, because a JavascriptInterface method must return its value directly to the
        // page.
        return SiteActions.getAddonIdsJson(fragment.getContext());
    }

    /**
     * Loads the typed text in the current tab: a URL as it is, other text as a search with the
     * chosen engine.
     */
    @JavascriptInterface
    public void search(String query) {
        mainHandler.post(() -> {
            if (fragment.isAdded()) {
                // The query goes through the same search fixup as the address bar before it is
                // loaded.
                fragment.loadUrl(UrlUtils.fixUrlWithSearch(query, AppHolder.getConfig().getSearchUrl()));
            }
        });
    }
}
