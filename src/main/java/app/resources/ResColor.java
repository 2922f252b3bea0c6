/*
 * Keeps the kit's theme attribute ids as constants; they are attributes to resolve against a
 * theme, not colour resource ids.
 */
package app.resources;

import mark.via.gip.R;

/**
 * Theme colour attributes used by the UI kit; read them with ResourceUtil.getAttrColor.
 */
public final class ResColor {
    public static final int textColorPrimary = android.R.attr.textColorPrimary;
    public static final int textColorSecondary = android.R.attr.textColorSecondary;
    public static final int iconTint = R.attr.a2;
    /** A drawable attribute: read it with ResourceUtil.resolveAttribute. */
    public static final int popupBackground = android.R.attr.popupBackground;

    private ResColor() {
    }
}
