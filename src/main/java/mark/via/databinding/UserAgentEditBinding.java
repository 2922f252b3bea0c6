/*
 * Holds the two text fields of the user agent editor, its name and its string, found once in the
 * inflated LinearLayout.
 */
package mark.via.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import mark.via.gip.R;

/**
 * View binding of layout user_agent_edit: a user agent's name and string.
 */
public final class UserAgentEditBinding {
    private final LinearLayout rootView;
    public final EditText titleInput;
    public final EditText contentInput;

    private UserAgentEditBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.titleInput = rootView.findViewById(R.id.title_input);
        this.contentInput = rootView.findViewById(R.id.content_input);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static UserAgentEditBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated unattached and added by hand so root is the form itself, not the parent; the
        // cast needs a LinearLayout root, and parent must be non-null when attaching.
        View root = inflater.inflate(R.layout.user_agent_edit, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new UserAgentEditBinding((LinearLayout) root);
    }
}
