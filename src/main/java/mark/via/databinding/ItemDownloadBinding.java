/*
 * Holds one downloads list row's views, found once by id so an adapter can fill icon, title,
 * status, progress, action button and check box without further lookups.
 */
package mark.via.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import mark.via.gip.R;

/**
 * The views of layout/item_download (a downloads list row), written the way view binding would
 * generate it.
 */
public final class ItemDownloadBinding {

    private final View root;
    public final ImageView icon;
    public final TextView title;
    public final TextView statusText;
    public final ImageView actionButton;
    public final ProgressBar progressBar;
    public final CheckBox checkBox;

    /**
     * All lookups search within root; a field is null when the layout has no view with that id.
     */
    private ItemDownloadBinding(View root) {
        this.root = root;
        this.icon = root.findViewById(R.id.icon);
        this.title = root.findViewById(R.id.title);
        this.statusText = root.findViewById(R.id.status_text);
        this.actionButton = root.findViewById(R.id.action_button);
        this.progressBar = root.findViewById(R.id.progress_bar);
        this.checkBox = root.findViewById(R.id.check_box);
    }

    public static ItemDownloadBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passes attachToParent straight to the inflater, so root is whatever inflate returns: the
        // row itself when not attaching.
        return new ItemDownloadBinding(inflater.inflate(R.layout.item_download, parent, attachToParent));
    }

    public View getRoot() {
        return root;
    }
}
