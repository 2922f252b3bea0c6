/*
 * Static helpers around the platform: store and system settings pages, the soft keyboard, runtime
 * permission requests and their results, and build and device details for reports. Several read
 * the shared application context from AppHolder, so it must be set before they are used. The
 * others work only from the context, view or fragment passed in.
 */
package mark.via.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.Locale;

import mark.via.gip.R;
import mark.via.viewmodel.AppHolder;

public final class AppUtils {
    private AppUtils() {
    }

    /**
     * Start work that only pays off from the second launch on. Shell calls it on the background
     * runner, and only when a WebView package exists: it loads the WebView code ahead of the first
     * page by asking for the default user agent.
     */
    public static void initExtras(Context context) {
        // The returned agent is thrown away; only the side effect of loading WebView matters, and
        // passing the application context keeps any activity out of the call.
        WebSettings.getDefaultUserAgent(context.getApplicationContext());
    }

    /**
     * Opens the app store page of a package, or its web page when no store app is installed.
     */
    public static void openAppPage(Activity activity, String pkg) {
        try {
            // A store app handles the market scheme when one is installed. Without one,
            // startActivity throws ActivityNotFoundException and the web page for the same package
            // id is opened instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
        }
    }

    /**
     * Opens the system's details page of this app.
     */
    public static void openSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        // Needed because the context may not be an activity, and starting an activity from any
        // other kind of context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Focuses the view and asks for the soft keyboard.
     */
    public static void showKeyboard(View view) {
        if (view == null) {
            return;
        }
        // The input method shows the keyboard for the focused view, so focus has to come first.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Hides the soft keyboard of the view's window.
     */
    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Hiding goes by window token, so any view in the window will do; flag 0 hides the
            // keyboard however it was shown.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The text of an empty list.
     */
    public static CharSequence getEmptyText() {
        return AppHolder.getContext().getText(R.string.kit_empty_hint);
    }

    /**
     * The icon that empty-list views show above their text (ViewFactory.createPlaceholderView).
     */
    public static int getEmptyViewIcon() {
        return R.drawable.kit_placeholder;
    }

    /**
     * The sample text that previews how pages look with the night dimming.
     */
    public static CharSequence getPreviewText() {
        return AppHolder.getContext().getText(R.string.kit_preview_text);
    }

    /**
     * True when writing to shared storage may go ahead: on Android 10 and later, or when the
     * storage permission is granted. Otherwise the fragment asks for it (its
     * onRequestPermissionsResult hears the answer under requestCode) and false is returned.
     */
    @SuppressWarnings("deprecation")
    public static boolean checkPermission(Fragment fragment, int requestCode) {
        // From API 29 the permission is not checked and true is returned regardless; below that,
        // true is returned only when the permission is already granted.
        if (Build.VERSION.SDK_INT >= 29 || ContextCompat.checkSelfPermission(fragment.requireContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The answer arrives later and asynchronously, so the caller must retry its write from
        // onRequestPermissionsResult instead of waiting here.
        fragment.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        return false;
    }

    /**
     * Asks for the fine location permission; the fragment's onRequestPermissionsResult hears the
     * answer.
     */
    @SuppressWarnings("deprecation")
    public static void requestLocationPermission(Fragment fragment) {
        // The request code is always 1, so the fragment's result handler must look for 1.
        fragment.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
    }

    /**
     * True when a permission request came back without a grant (refused, or cancelled with no
     * results).
     */
    public static boolean isPermissionDenied(Context context, int requestCode, int[] grantResults) {
        // An interrupted request comes back with an empty result array, which counts as a denial.
        if (grantResults == null || grantResults.length == 0) {
            return true;
        }
        // A single refused permission is enough for the whole request to count as denied.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    public static boolean isChineseLocale() {
        // Only the language part is compared, so zh_CN, zh_TW and every other Chinese region
        // count.
        return "zh".equals(Locale.getDefault().getLanguage());
    }

    /**
     * The app's version name and code, e.g. "1.2.0 (120)".
     */
    @SuppressWarnings("deprecation")
    public static String getBuildInfo() {
        Context context = AppHolder.getContext();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // From API 28 the long version code is read; earlier versions only have the int
            // versionCode.
            long code = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
            return info.versionName + " (" + code + ")";
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package gives an empty string, so getDeviceInfo then shows the package
            // name alone.
            return "";
        }
    }

    /**
     * A few lines about the app and the device, for log reports.
     */
    public static String getDeviceInfo(Context context) {
        // Five newline-separated lines, each a label followed by its values; the ABIs appear in
        // the order Build.SUPPORTED_ABIS gives them.
        return "App: " + context.getPackageName() + " " + getBuildInfo()
                + "\nAndroid: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                + "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL
                + "\nABI: " + String.join(", ", Build.SUPPORTED_ABIS)
                + "\nLocale: " + Locale.getDefault();
    }
}
