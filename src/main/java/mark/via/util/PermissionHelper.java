/*
 * Requests one runtime permission from a fragment and, when it is refused, shows an UndoBar whose
 * action opens the app details page in system settings. registerPermissionRequest hands back the
 * launcher; the caller later launches it with a permission name, and the result either runs the
 * callback or shows the settings prompt.
 */
package mark.via.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission;
import androidx.fragment.app.Fragment;

import app.popup.UndoBar;

import mark.via.gip.R;

public class PermissionHelper {

    public static ActivityResultLauncher<String> registerPermissionRequest(Fragment fragment, Runnable grantedCallback) {
        // Activity Result API rule: this must run while the fragment is being created, before it
        // is started, or registration throws.
        return fragment.registerForActivityResult(new RequestPermission(),
            isGranted -> {
                if (isGranted) {
                    // With a null callback a grant has no visible effect.
                    if (grantedCallback != null) {
                        grantedCallback.run();
                    }
                } else {
                    showPermissionSettingsDialog(fragment.requireActivity());
                }
            });
    }

    /**
     * Tells the user a permission was refused, with the way to the app's settings to grant it.
     */
    public static void showDeniedTip(Context context) {
        // context must be an Activity, since it is cast.
        showPermissionSettingsDialog((Activity) context);
    }

    private static void showPermissionSettingsDialog(final Activity activity) {
        new UndoBar(activity, R.string.c_, android.R.string.ok, () -> {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.parse("package:mark.via.gp");
            intent.setData(uri);
            // NEW_TASK lets the settings screen start in its own task; SINGLE_TOP reuses it when
            // it is already on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
        }).show();
    }
}
