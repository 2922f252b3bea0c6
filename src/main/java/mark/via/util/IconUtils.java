package mark.via.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import timber.log.Timber;

/**
 * Site icons, one PNG per host in the "icons" folder of the app files dir. The homepage
 * (files/homepage2.html) reaches them by the relative URL getIconUrl gives.
 */
public final class IconUtils {
    private static final String ICON_DIR = "icons";

    private IconUtils() {
    }

    public static String getIconDir(Context context) {
        File dir = new File(context.getFilesDir(), ICON_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * URL of the host's icon, relative to the homepage file in the app files dir.
     */
    public static String getIconUrl(String host) {
        return ICON_DIR + "/" + host + ".png";
    }

    /**
     * Reads the image from a web URL or a local file path and stores it as the host's icon. Runs
     * network and disk work, so it must not run on the main thread. False when the image cannot be
     * read or written.
     */
    public static boolean saveIcon(String dir, String iconUrl, String host) {
        if (dir == null || iconUrl == null || host == null || host.isEmpty()) {
            return false;
        }
        Bitmap bitmap;
        try {
            if (URLUtil.isNetworkUrl(iconUrl)) {
                HttpURLConnection connection = (HttpURLConnection) new URL(iconUrl).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                try (InputStream in = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    connection.disconnect();
                }
            } else {
                bitmap = BitmapFactory.decodeFile(iconUrl);
            }
            if (bitmap == null) {
                return false;
            }
            new File(dir).mkdirs();
            try (OutputStream out = new FileOutputStream(new File(dir, host + ".png"))) {
                return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Exception e) {
            Timber.w(e, "save icon failed: %s", iconUrl);
            return false;
        }
    }
}
