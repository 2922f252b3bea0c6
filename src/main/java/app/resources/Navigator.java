/*
 * Chooses between an Intent and a fragment transaction by checking the target class. The new
 * fragment and its back-stack entry are both named by the class's simple name.
 */
package app.resources;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import lib.support.core.util.ActivityUtils;

/**
 * Opens a page from another one. A fragment page is added over the current page, in the same
 * container and fragment manager, which hides the current page until Back returns to it; an
 * Activity class is started as an activity.
 */
public final class Navigator {
    private Navigator() {
    }

    public static void open(Fragment from, Class<?> target) {
        open(from, target, null);
    }

    @SuppressWarnings("unchecked")
    public static void open(Fragment from, Class<?> target, Bundle args) {
        // Any class that is not an Activity is treated as a Fragment class, so target must be one
        // of the two.
        if (Activity.class.isAssignableFrom(target)) {
            Intent intent = new Intent(from.requireContext(), target);
            if (args != null) {
                intent.putExtras(args);
            }
            from.startActivity(intent);
            return;
        }
        FragmentManager fm = from.getParentFragmentManager();
        // A fragment's id is the id of the container it was added to. A fragment added without a
        // container has id 0, and the new page then goes into ActivityUtils.CONTENT_ID.
        int container = from.getId() != 0 ? from.getId() : ActivityUtils.CONTENT_ID;
        String tag = target.getSimpleName();
        // hide keeps the current page and its state alive instead of replacing it, and popping
        // this back-stack entry removes the new page and shows the old one. commit runs the
        // transaction later, not at once.
        fm.beginTransaction()
                .hide(from)
                .add(container, (Class<? extends Fragment>) target, args, tag)
                .addToBackStack(tag)
                .commit();
    }
}
