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
        return context.getResources().getDimensionPixelSize(dimen);
    }

    /**
     * The colour a theme attribute holds (a colour or a colour resource). An attribute the theme
     * does not set gives the theme's primary text colour, so text stays readable.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)
                && !context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, value, true)) {
            return 0xFF000000;
        }
        if (value.resourceId != 0) {
            return context.getColorStateList(value.resourceId).getDefaultColor();
        }
        return value.data;
    }

    /**
     * A copy of the drawable, tinted with the colour.
     */
    public static Drawable getTintedDrawable(Context context, int drawable, int color) {
        Drawable icon = ContextCompat.getDrawable(context, drawable).mutate();
        icon.setTintList(ColorStateList.valueOf(color));
        return icon;
    }

    /**
     * True when a dialog's inputs hold fewer than n filled fields among the first n.
     */
    public static boolean isShorterThan(String[] values, int n) {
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
