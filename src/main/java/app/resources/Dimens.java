package app.resources;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import androidx.core.graphics.ColorUtils;

public final class Dimens {
    private Dimens() {
    }

    public static boolean isDarkColor(int color) {
        return ColorUtils.calculateLuminance(color) < 0.5;
    }

    /**
     * Paints the view's vertical scrollbar thumb with the drawable (API 29 and later).
     */
    public static void setViewColor(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT >= 29) {
            view.setVerticalScrollbarThumbDrawable(drawable);
        }
    }
}
