package app.resources;

import mark.via.gip.R;

/**
 * The layout of a settings row with a title, a subtitle and a check box (CheckableItemAdapter).
 */
public final class ExecutorHolder {
    public static final int checkableItem = R.layout.checkable_item;

    private ExecutorHolder() {
    }
}
