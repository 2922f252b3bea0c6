package app.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;

import com.valmeno.support.widget.SwipeBackLayout;

public final class Dimens {
    private Dimens() {
    }

    /**
     * The id of the swipe-back wrapper that applyContentPadding puts around a page.
     */
    public static final int swipeLayoutId = View.generateViewId();

    /**
     * Gives back the page view a fragment shows, wrapped in a SwipeBackLayout (swipeLayoutId).
     * With pad set, the page keeps clear of the system bars (fitsSystemWindows).
     */
    public static View applyContentPadding(Fragment fragment, View view, boolean pad) {
        SwipeBackLayout layout = new SwipeBackLayout(view.getContext());
        layout.setId(swipeLayoutId);
        layout.addView(view);
        if (pad) {
            layout.setFitsSystemWindows(true);
        }
        return layout;
    }

    /**
     * Flags an empty or invalid field: it takes the focus and shakes.
     */
    public static void shake(View view) {
        view.requestFocus();
        Animation animation = new TranslateAnimation(0, dpToPx(view.getContext(), 4), 0, 0);
        animation.setDuration(300);
        animation.setInterpolator(new CycleInterpolator(3));
        view.startAnimation(animation);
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
