/*
 * Gathers the kit's drawable resource ids as constants, so pages refer to these names and a
 * resource can change in one place; the values are ids for setBackgroundResource or
 * ContextCompat.getDrawable.
 */
package app.resources;

import mark.via.gip.R;

/**
 * Drawable resource ids used by the UI kit.
 */
public final class DrawableRes {
    /** Background of a tappable list row (pressed state). */
    public static final int itemBackground = R.drawable.item_background;
    /** Background of a round icon button. */
    public static final int iconBackground = R.drawable.icon_background;
    /** Background of a context popup item (pressed state). */
    public static final int popupItemBackground = R.drawable.kit_popup_item_background;

    private DrawableRes() {
    }
}
