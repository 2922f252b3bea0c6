/*
 * Builds panel backgrounds from one GradientDrawable filled with the theme's
 * android:colorBackground; the two public variants differ only in their corner radii.
 */
package app.resources;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Backgrounds of floating panels: the theme's window colour with rounded corners on the side away
 * from the screen edge the panel sits at.
 */
public final class PanelBackgrounds {
    private PanelBackgrounds() {
    }

    public static Drawable createBackground(Context context, boolean atBottom) {
        // 16 dp in pixels, for example 32 px at density 2.
        float r = 16 * context.getResources().getDisplayMetrics().density;
        GradientDrawable drawable = create(context);
        // The eight values are x and y radii for the top-left, top-right, bottom-right and
        // bottom-left corners: a panel at the bottom rounds its top corners, any other panel its
        // bottom ones.
        drawable.setCornerRadii(atBottom
                ? new float[]{r, r, r, r, 0, 0, 0, 0}
                : new float[]{0, 0, 0, 0, r, r, r, r});
        return drawable;
    }

    /**
     * A panel that fills its area: no rounded corners.
     */
    public static Drawable createExpandedBackground(Context context) {
        return create(context);
    }

    private static GradientDrawable create(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
        // White is used when the theme has no colour for the attribute. The TypedArray is recycled
        // at once because it must not be used after recycling.
        int color = a.getColor(0, 0xFFFFFFFF);
        a.recycle();
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        return drawable;
    }
}
