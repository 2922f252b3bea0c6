/*
 * Helpers for page chrome and small view effects: wrapping a fragment's page in a swipe-back
 * layout, reading screen and status bar sizes, converting dp to pixels, tinting, a shake
 * animation, and colouring the system bars. The bar methods choose the icon colour from the bar
 * colour's luminance through isLightColor. They change one system UI flag at a time through
 * setSystemUiFlag, so other flags already on the decor view survive. Version checks guard each
 * flag, so on older systems the bar is coloured and its icons are left as they were.
 */
package app.resources;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.valmeno.support.widget.SwipeBackLayout;

import mark.via.gip.R;

public final class Dimens {
    /**
     * The id of the swipe-back layout that applyContentPadding puts around a page.
     */
    public static final int swipeLayoutId = R.id.swipe_layout;

    private Dimens() {
    }

    /**
     * Gives back the page view a fragment shows. With pad set, the page keeps clear of the system
     * bars (fitsSystemWindows) and sits in a swipe-back layout (id swipeLayoutId): swiping it away
     * to the side leaves the page as the Back key does.
     */
    public static View applyContentPadding(Fragment fragment, View view, boolean pad) {
        // Without pad nothing changes: no system-window fitting and no swipe-back wrapper.
        if (!pad) {
            return view;
        }
        view.setFitsSystemWindows(true);
        SwipeBackLayout layout = new SwipeBackLayout(view.getContext());
        layout.setId(swipeLayoutId);
        layout.setContentView(view);
        layout.setOnSwipedOutListener(() -> {
            // The swipe can finish after the fragment has been removed, and requireActivity throws
            // when it is not attached, so the back press is sent only while the fragment is added.
            if (fragment.isAdded()) {
                fragment.requireActivity().onBackPressed();
            }
        });
        // The caller must use the returned wrapper as the page root, since the original view is
        // now its child.
        return layout;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The height of the status bar, from the system's dimension (0 when it has none).
     */
    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier gives 0 when the platform has no such dimension; that case maps to a
        // height of 0 instead of looking up id 0.
        return id == 0 ? 0 : context.getResources().getDimensionPixelSize(id);
    }

    public static int dpToPx(Context context, float dp) {
        // Rounded, not truncated: 10 dp at density 2.75 is 27.5, which gives 28 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean isDarkColor(int color) {
        // Luminance is linear, so mid grey 0xFF808080 comes out near 0.22 and counts as dark;
        // black is 0 and white is 1.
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
            // Null entries are skipped rather than failing the whole call.
            if (view != null) {
                view.setImageTintList(ColorStateList.valueOf(color));
            }
        }
    }

    /**
     * Flags a field that is empty or wrong: it takes the focus and shakes sideways.
     */
    public static void shake(View view) {
        view.requestFocus();
        // The offset is 8 dp in pixels. At density 2 the keyframes are 0, 16, -16, 16, -16, 8, -8,
        // 0 px over 400 ms, so the view ends where it started.
        float d = 8 * view.getResources().getDisplayMetrics().density;
        ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0, d, -d, d, -d, d / 2, -d / 2, 0)
                .setDuration(400)
                .start();
    }

    /**
     * Puts the drawable at the start of the text field (null removes it).
     */
    public static void setStartDrawable(TextView view, Drawable drawable) {
        if (drawable != null) {
            // setCompoundDrawablesRelative draws with the drawable's current bounds, so they are
            // set to its intrinsic size first; a drawable with empty bounds would not show.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        Drawable[] d = view.getCompoundDrawablesRelative();
        // The top, end and bottom drawables already on the view are passed back unchanged.
        view.setCompoundDrawablesRelative(drawable, d[1], d[2], d[3]);
    }

    /**
     * Settles a ViewPager2 for pages that hold lists: no over-scroll glow at its ends, so the
     * pages' own edge effects show.
     */
    public static void configurePager(ViewPager2 pager) {
        // ViewPager2 holds its pages in an internal RecyclerView as its first child, and that is
        // where the scrolling and its glow happen. If that child is something else, the call does
        // nothing.
        View child = pager.getChildAt(0);
        if (child instanceof RecyclerView) {
            child.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
    }

    /**
     * Colours the status bar; its icons turn dark on a light colour.
     */
    public static void setStatusBarColor(Activity activity, int color) {
        Window window = activity.getWindow();
        window.setStatusBarColor(color);
        // The light-status-bar flag exists from API 23; below that only the colour changes.
        if (Build.VERSION.SDK_INT >= 23) {
            setSystemUiFlag(window.getDecorView(), View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, isLightColor(color));
        }
    }

    /**
     * Colours the navigation bar; its icons turn dark on a light colour (API 26 and later).
     */
    public static void setNavigationBarColor(Activity activity, int color) {
        Window window = activity.getWindow();
        window.setNavigationBarColor(color);
        if (Build.VERSION.SDK_INT >= 26) {
            setSystemUiFlag(window.getDecorView(), View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, isLightColor(color));
        }
    }

    /**
     * True when windows need dark system bar icons: a day (light) theme on a system that can
     * draw them.
     */
    public static boolean needsWindowStyle(Context context) {
        // Only the night bits of uiMode count, so an undefined night mode is treated as day.
        int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return Build.VERSION.SDK_INT >= 23 && night != Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Gives the window's status bar and navigation bar dark icons where asked for.
     */
    public static void applyWindowStyle(Window window, boolean lightStatusBar, boolean lightNavigationBar) {
        View decor = window.getDecorView();
        if (Build.VERSION.SDK_INT >= 23) {
            setSystemUiFlag(decor, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, lightStatusBar);
        }
        if (Build.VERSION.SDK_INT >= 26) {
            setSystemUiFlag(decor, View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, lightNavigationBar);
        }
    }

    @SuppressWarnings("deprecation")
    private static void setSystemUiFlag(View decor, int flag, boolean on) {
        // A read-modify-write of one bit: with on false only that flag is cleared, so turning off
        // dark status icons leaves a dark navigation bar flag set.
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(on ? flags | flag : flags & ~flag);
    }

    /**
     * Paints the view's vertical scrollbar thumb with the drawable (API 29 and later).
     */
    public static void setScrollbarThumbDrawable(View view, Drawable drawable) {
        // Below API 29 this does nothing and the default thumb stays.
        if (Build.VERSION.SDK_INT >= 29) {
            view.setVerticalScrollbarThumbDrawable(drawable);
        }
    }
}
