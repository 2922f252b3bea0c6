/*
 * WebView for one browser tab, adding per-tab state. It holds a bit mask of privacy flags and a
 * one-time referrer that loadUrl turns into extra request headers. An accent colour is kept across
 * saveState and restoreState, alongside a tab id and a blank-page flag set from touch and
 * overscroll events. A navigation budget limits forward moves: lockNavigation sets it to zero,
 * each back step then earns one forward step, and unlockNavigation restores the unlimited value.
 */
package app.browser.tab;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.webkit.URLUtil;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import java.util.HashMap;

public class TabWebView extends WebView {

    private int flags = 0x0;
    /**
     * Integer.MAX_VALUE means unlimited; a smaller value is the number of forward steps still
     * allowed.
     */
    private int navBudget = Integer.MAX_VALUE;
    private String referer = null;

    private int accentColor = Color.TRANSPARENT;
    private int tabId = 0x0;

    private boolean blankPage = false;

    public TabWebView(Context context) {
        super(context);
    }

    public void addFlags(int flags) {
        this.flags |= flags;
    }

    public void removeFlags(int flags) {
        this.flags &= ~flags;
    }

    public boolean isBlankPage() {
        return blankPage;
    }

    @Override
    public boolean canGoForward() {
        return navBudget > 0 && super.canGoForward();
    }

    public void lockNavigation() {
        this.navBudget = 0;
    }

    public void unlockNavigation() {
        this.navBudget = Integer.MAX_VALUE;
    }

    public int getAccentColor() {
        return accentColor;
    }

    public int getFlags() {
        return this.flags;
    }

    public int getTabId() {
        return tabId;
    }

    @Override
    public void goBack() {
        // Only a limited budget is raised, which keeps the unlimited value from overflowing. After
        // lockNavigation and two back steps the budget is 2, so two forward steps are allowed
        // before canGoForward turns false again.
        if (navBudget < Integer.MAX_VALUE) {
            if (this.canGoBack()) {
                navBudget += 1;
            }
        }
        super.goBack();
    }

    @Override
    public void goForward() {
        // A locked budget (canGoForward false) keeps the page where it is.
        if (this.canGoForward()) {
            navBudget -= 1;
            super.goForward();
        }
    }

    @Override
    public void loadUrl(String url) {
        // With no flags and no pending referrer, the page loads without an extra header map.
        if (flags == 0 && referer == null) {
            super.loadUrl(url);
            return;
        }

        // Flag bits: 1 = DNT, 2 = Save-Data, 4 = Sec-GPC, 8 = blank X-Requested-With / X-Wap-Profile
        HashMap<String, String> mapWithFlags = new HashMap<>();
        if ((flags & 1) == 1) mapWithFlags.put("DNT", "1");
        if ((flags & 2) == 2) mapWithFlags.put("Save-Data", "on");
        if ((flags & 4) == 4) mapWithFlags.put("Sec-GPC", "1");
        if (referer != null) {
            mapWithFlags.put("Referer", referer);
            // The referrer serves this one load and is then cleared.
            referer = null;
        }
        if ((flags & 8) == 8) {
            mapWithFlags.put("X-Requested-With", "");
            mapWithFlags.put("X-Wap-Profile", "");
        }
        super.loadUrl(url, mapWithFlags);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        if (clampedX && getParent() != null) {
            blankPage = true;
        }
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getParent() != null && event.getAction() == MotionEvent.ACTION_DOWN) {
            // A touch-down resets the flag to whether no URL is loaded; a horizontal overscroll at
            // an edge sets it back to true.
            blankPage = getUrl() == null ? true : false;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public WebBackForwardList restoreState(Bundle inState) {
        this.setAccentColor(inState.getInt("COLOR", accentColor));
        return super.restoreState(inState);
    }

    @Override
    public WebBackForwardList saveState(Bundle outState) {
        WebBackForwardList res = super.saveState(outState);
        if (res != null) {
            // The colour is stored only when the base state was saved; restoreState falls back to
            // the current colour when the key is missing.
            outState.putInt("COLOR", getAccentColor());
        }
        return res;
    }

    public void setAccentColor(int accentColor) {
        this.accentColor = accentColor;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setReferer(String referer) {
        // Only http and https referrers are kept; any other value clears a pending one.
        this.referer = URLUtil.isNetworkUrl(referer) ? referer : null;
    }

    public void setTabId(int tabId) {
        this.tabId = tabId;
    }

}
