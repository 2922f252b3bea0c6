/*
 * Builds a full-size FrameLayout with a fixed id and adds fragments into it by that id. The layout
 * must already be in the activity's view hierarchy, normally through setContentView, when the
 * fragment transaction runs, or the container cannot be found.
 */
package lib.support.core.util;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import mark.via.gip.R;

public final class ActivityUtils {
    /**
     * The id of the page container that createContentView builds and addFragment fills.
     */
    public static final int CONTENT_ID = R.id.page_container;

    private ActivityUtils() {
    }

    public static View createContentView(Activity activity) {
        FrameLayout layout = new FrameLayout(activity);
        layout.setId(CONTENT_ID);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return layout;
    }

    public static void addFragment(FragmentActivity activity, Class<? extends Fragment> fragmentClass,
                                   Bundle args, String tag) {
        // commit schedules the transaction rather than running it now, and it throws if the
        // activity has already saved its state.
        activity.getSupportFragmentManager().beginTransaction()
                .add(CONTENT_ID, fragmentClass, args, tag)
                .commit();
    }
}
