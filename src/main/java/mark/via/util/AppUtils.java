package mark.via.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebSettings;

public final class AppUtils {
    private AppUtils() {
    }

    /**
     * Start work that only pays off from the second launch on. Shell calls it on the background
     * runner, and only when a WebView package exists: it loads the WebView code ahead of the first
     * page by asking for the default user agent.
     */
    public static void initExtras(Context context) {
        WebSettings.getDefaultUserAgent(context.getApplicationContext());
    }

    /**
     * Opens the app store page of a package, or its web page when no store app is installed.
     */
    public static void openAppPage(Activity activity, String pkg) {
        try {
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
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
