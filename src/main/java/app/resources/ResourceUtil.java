/*
 * Reads values from resources and from the current theme; getAttrColor is the one with a fallback
 * chain, and resolveColor only forwards to it. isShorterThan is a plain check on string input kept
 * beside them.
 */
package app.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

public final class ResourceUtil {
    private ResourceUtil() {
    }

    public static int getDimensionPixelSize(Context context, int dimen) {
        // Rounds to whole pixels, and a non-zero size never rounds to 0; getDimension keeps the
        // fraction.
        return context.getResources().getDimensionPixelSize(dimen);
    }

    public static float getDimension(Context context, int dimen) {
        return context.getResources().getDimension(dimen);
    }

    /**
     * The item at index of a string array resource, or null past its end.
     */
    public static String getStringArrayItem(Context context, int array, int index) {
        String[] items = context.getResources().getStringArray(array);
        // A negative index also gives null, so no range check is needed before the call.
        return index >= 0 && index < items.length ? items[index] : null;
    }

    /**
     * The resource a theme attribute points at (a drawable or colour id), or 0 when the theme
     * does not set it to a resource.
     */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so resourceId is the final resource; an attribute
        // holding a literal value still resolves, but with resourceId 0.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /**
     * The name five callers use for getAttrColor.
     */
    public static int resolveColor(Context context, int attr) {
        return getAttrColor(context, attr);
    }

    /**
     * The colour a theme attribute holds (a colour or a colour resource). An attribute the theme
     * does not set gives the theme's primary text colour, so text stays readable.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The second lookup runs only when the first fails, and value then holds textColorPrimary.
        if (!context.getTheme().resolveAttribute(attr, value, true)
                && !context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, value, true)) {
            // Opaque black when neither attribute resolves.
            return 0xFF000000;
        }
        if (value.resourceId != 0) {
            // A colour state list resource gives its default colour; a plain colour resource gives
            // the colour itself.
            return context.getColorStateList(value.resourceId).getDefaultColor();
        }
        // A literal colour in the theme has no resource id and is held in data as ARGB.
        return value.data;
    }

    /**
     * A copy of the drawable, tinted with the colour.
     */
    public static Drawable getTintedDrawable(Context context, int drawable, int color) {
        // mutate gives this drawable its own state, so the tint does not reach other users of the
        // same resource.
        Drawable icon = ContextCompat.getDrawable(context, drawable).mutate();
        icon.setTintList(ColorStateList.valueOf(color));
        return icon;
    }

    /**
     * True when a dialog's inputs hold fewer than n filled fields among the first n.
     */
    public static boolean isShorterThan(String[] values, int n) {
        // A null or too-short array counts as short. Entries past n are not checked: {"a", "b",
        // ""} with n = 2 gives false.
        if (values == null || values.length < n) {
            return true;
        }
        for (int i = 0; i < n; i++) {
            if (TextUtils.isEmpty(values[i])) {
                return true;
            }
        }
        return false;
    }
}
