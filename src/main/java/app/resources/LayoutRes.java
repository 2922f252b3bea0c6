/*
 * Holds the kit's layout resource ids, so inflating code refers to a name rather than to the
 * generated R class.
 */
package app.resources;

import mark.via.gip.R;

/**
 * Layout ids of the UI kit.
 */
public final class LayoutRes {
    /** A settings row: IdRes.title, IdRes.subtitle and IdRes.checkbox. */
    public static final int checkableItem = R.layout.kit_checkable_item;

    private LayoutRes() {
    }
}
