/*
 * Holds the find-in-page bar's views, looked up once from the inflated LinearLayout so callers use
 * the fields directly.
 */
package mark.via.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import mark.via.gip.R;

/**
 * View binding of layout find_bar: the find-in-page bar.
 */
public final class FindBarBinding {
    private final LinearLayout rootView;
    /**
     * Each view field is null if the layout lacks that id, since findViewById returns null then.
     */
    public final EditText input;
    public final View previous;
    public final View next;
    public final View submit;
    public final TextView count;

    private FindBarBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.input = rootView.findViewById(R.id.input);
        this.previous = rootView.findViewById(R.id.previous);
        this.next = rootView.findViewById(R.id.next);
        this.submit = rootView.findViewById(R.id.submit);
        this.count = rootView.findViewById(R.id.count);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FindBarBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating unattached and adding by hand keeps root as the bar itself, whereas inflating
        // attached would return the parent; parent must be non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.find_bar, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new FindBarBinding((LinearLayout) root);
    }
}
