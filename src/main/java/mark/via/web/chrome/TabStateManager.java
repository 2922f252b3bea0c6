/*
 * Singleton holding one TabState per tab id and one sampled accent colour per host.
 * scheduleAccentColor stores a 0 placeholder, then 200 ms later reads a pixel from the view and
 * caches it. It also updates the progress colour if the view is on screen. getAccentColor returns
 * 0 for unknown or pending hosts.
 */
package mark.via.web.chrome;

import android.util.SparseArray;

import app.browser.util.WebViewUtils;
import app.browser.tab.TabWebView;

import java.util.HashMap;

public class TabStateManager {
    private static TabStateManager instance;
    private final HashMap<String, Integer> accentColors = new HashMap<>();
    private final SparseArray<TabState> tabs = new SparseArray<>();

    private TabStateManager() {
    }

    public static TabStateManager getInstance() {
        if (instance == null) {
            instance = new TabStateManager();
        }
        return instance;
    }

    private void updateAccentColor(TabWebView view, String host, BrowserCallback callback) {
        int pixel = WebViewUtils.getPixelColor(view);
        accentColors.put(host, pixel);
        view.setAccentColor(pixel);
        if (view.isShown()) {
            callback.setProgressColor(pixel);
        }
    }

    /**
     * Never null: an unknown id gets a new TabState.
     */
    public static TabState getTab(int id) {
        return TabStateManager.getInstance().getOrCreate(id);
    }

    /**
     * Clearing a host lets the next scheduleAccentColor sample it again.
     */
    public void removeAccentColor(String host) {
        if (host == null || host.isEmpty() || accentColors.isEmpty()) return;
        accentColors.remove(host);
    }

    public void scheduleAccentColor(final TabWebView view, final String host, final BrowserCallback callback) {
        // The placeholder keeps a second page finish on the same host from scheduling another
        // sample.
        if (view != null && !accentColors.containsKey(host)) {
            accentColors.put(host, 0);
            view.postDelayed(() -> updateAccentColor(view, host, callback), 200);
        }
    }

    public int getAccentColor(String host) {
        Integer color = accentColors.get(host);
        return color == null ? 0 : color;
    }

    public TabState getOrCreate(int id) {
        TabState state = tabs.get(id);
        if (state == null) {
            state = new TabState();
            tabs.put(id, state);
        }
        return state;
    }
}
