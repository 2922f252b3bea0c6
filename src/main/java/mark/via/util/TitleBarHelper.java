/*
 * Shared helpers that set a title bar's text from a string resource or a char sequence, plus the
 * style id the bars use.
 */
package mark.via.util;

import com.valmeno.support.widget.TitleBar;

import mark.via.gip.R;

/**
 * Common set-up of the pages' title bars.
 */
public final class TitleBarHelper {
    /**
     * The style the title bars are built with (their background).
     */
    public static final int STYLE = R.style.TitleBarStyle;

    private TitleBarHelper() {
    }

    public static void setTitle(TitleBar titleBar, int title) {
        // The resource is resolved through the bar's own context.
        titleBar.setTitle(titleBar.getContext().getString(title));
    }

    public static void setTitle(TitleBar titleBar, CharSequence title) {
        titleBar.setTitle(title);
    }
}
