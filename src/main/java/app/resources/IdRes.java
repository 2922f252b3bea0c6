package app.resources;

import mark.via.gip.R;

/**
 * The views of the checkable row layout (ExecutorHolder.checkableItem).
 */
public final class IdRes {
    public static final int title = R.id.title;
    public static final int subtitle = R.id.summary;
    public static final int checkbox = R.id.checkbox;

    private IdRes() {
    }
}
