package app.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;

public final class Dimens {
    private Dimens() {
    }

    /**
     * Gives back the page view a fragment shows. With pad set, the page keeps clear of the system
     * bars (fitsSystemWindows).
     */
    public static View applyContentPadding(Fragment fragment, View view, boolean pad) {
        if (pad) {
            view.setFitsSystemWindows(true);
        }
        return view;
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean isDarkColor(int color) {
        return ColorUtils.calculateLuminance(color) < 0.5;
    }

    public static boolean isLightColor(int color) {
        return !isDarkColor(color);
    }

    /**
     * Tints each image view's drawable with the color.
     */
    public static void tint(int color, ImageView... views) {
        for (ImageView view : views) {
            if (view != null) {
                view.setImageTintList(ColorStateList.valueOf(color));
            }
        }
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
