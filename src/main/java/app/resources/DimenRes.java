/*
 * Names the kit's dimension resources in one place; each constant is a resource id to read through
 * ResourceUtil.getDimensionPixelSize or getDimension, not a size in pixels.
 */
package app.resources;

import mark.via.gip.R;

/**
 * Dimension resource ids used by the UI kit.
 */
public final class DimenRes {
    public static final int titleBarHeight = R.dimen.title_bar_height;
    public static final int textSizePrimary = R.dimen.item_text_primary;
    public static final int textSizeSecondary = R.dimen.item_text_secondary;
    public static final int popupPadding = R.dimen.kit_popup_padding;

    private DimenRes() {
    }
}
