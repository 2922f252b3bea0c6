/*
 * Reads layout direction, screen class and locale from the resources' current configuration, so
 * the results follow configuration changes.
 */
package app.resources;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;

import java.util.Locale;

public final class LayoutDirectionUtils {
    private LayoutDirectionUtils() {
    }

    public static boolean isRtl(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * True on tablet-sized screens (smallest width 600 dp or more).
     */
    public static boolean isWideScreen(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    @SuppressWarnings("deprecation")
    public static Locale getLocale(Context context) {
        Configuration config = context.getResources().getConfiguration();
        // From API 24 the configuration holds a locale list and its first entry is the preferred
        // locale; older versions have only the single deprecated field.
        return Build.VERSION.SDK_INT >= 24 ? config.getLocales().get(0) : config.locale;
    }
}
