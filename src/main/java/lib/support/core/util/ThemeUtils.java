/*
 * Reads night mode from the configuration; masking uiMode keeps only the night bits, so both an
 * undefined and a "no" night setting give false.
 */
package lib.support.core.util;

import android.content.Context;
import android.content.res.Configuration;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * True when the system's uiMode says night.
     */
    public static boolean isSystemNightMode(Context context) {
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }
}
