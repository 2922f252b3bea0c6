package app.resources;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import lib.support.core.util.ActivityUtils;

/**
 * Opens a page over the current one: a fragment goes into the activity's page container, on the
 * back stack, so the back key returns; an Activity class is started.
 */
public final class Navigator {
    private Navigator() {
    }

    public static void open(Fragment from, Class<?> target) {
        open(from, target, null);
    }

    @SuppressWarnings("unchecked")
    public static void open(Fragment from, Class<?> target, Bundle args) {
        if (Activity.class.isAssignableFrom(target)) {
            from.startActivity(new Intent(from.requireContext(), target).putExtras(args == null ? new Bundle() : args));
            return;
        }
        from.requireActivity().getSupportFragmentManager().beginTransaction()
                .add(ActivityUtils.CONTENT_ID, (Class<? extends Fragment>) target, args, target.getSimpleName())
                .addToBackStack(target.getSimpleName())
                .commit();
    }
}
