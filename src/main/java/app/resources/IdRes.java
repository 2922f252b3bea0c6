/*
 * Maps the checkable row's views to platform ids, so the layout must give its views the ids title,
 * summary and checkbox for these lookups to find them.
 */
package app.resources;

/**
 * View ids of the UI kit's layouts.
 */
public final class IdRes {
    /** The checkable row's title, subtitle and checkbox (layout LayoutRes.checkableItem). */
    public static final int title = android.R.id.title;
    public static final int subtitle = android.R.id.summary;
    public static final int checkbox = android.R.id.checkbox;

    private IdRes() {
    }
}
