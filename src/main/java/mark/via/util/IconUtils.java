/*
 * Stores and draws per-site icons. saveIcon fetches an image from the web or from a local path and
 * writes it as host + ".png" under the directory that getIconDir creates. existsIcon, deleteIcon
 * and loadIcon find that file by the same host-based name, so saving and loading must use the same
 * host string. createIcon draws a launcher bitmap from the stored icon, or else from a letter tile
 * made by letterIcon. saveIcon does blocking I/O and belongs off the main thread.
 */
package mark.via.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.browser.util.UrlUtils;
import app.resources.Dimens;
import mark.via.base.RoundBitmapDrawable;
import mark.via.homepage.HomepageGenerator;
import timber.log.Timber;

/**
 * Site icons, one PNG per host in the "icons" folder of the app files dir. The homepage
 * (files/homepage2.html) reaches them by the relative URL getIconUrl gives.
 */
public final class IconUtils {
    private static final String ICON_DIR = "icons";

    private IconUtils() {
    }

    /**
     * Creates the directory when it is missing, so callers can pass the path straight to saveIcon
     * or loadIcon; the result of mkdirs is not checked.
     */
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
        // Example: host "a.b" gives "icons/a.b.png", the same name saveIcon writes under
        // getIconDir.
        return ICON_DIR + "/" + host + ".png";
    }

    /**
     * Reads the image from a web URL or a local file path and stores it as the host's icon. Runs
     * network and disk work, so it must not run on the main thread. False when the image cannot be
     * read or written.
     */
    public static boolean saveIcon(String dir, String iconUrl, String host) {
        // An empty host is refused because the file would then be named just ".png".
        if (dir == null || iconUrl == null || host == null || host.isEmpty()) {
            return false;
        }
        Bitmap bitmap;
        try {
            // http and https URLs are downloaded; anything else is treated as a path on the
            // device.
            if (URLUtil.isNetworkUrl(iconUrl)) {
                HttpURLConnection connection = (HttpURLConnection) new URL(iconUrl).openConnection();
                // Ten-second limits on connecting and on each read keep a stalled server from
                // holding the calling thread indefinitely.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                try (InputStream in = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    // Runs even when decoding throws, so the connection is always released.
                    connection.disconnect();
                }
            } else {
                bitmap = BitmapFactory.decodeFile(iconUrl);
            }
            // decodeStream and decodeFile return null for data that is not an image, such as an
            // HTML error page.
            if (bitmap == null) {
                return false;
            }
            // Makes sure dir exists, since any path can be passed in; an existing directory is
            // left as it is.
            new File(dir).mkdirs();
            try (OutputStream out = new FileOutputStream(new File(dir, host + ".png"))) {
                // An icon already stored for the host is overwritten. PNG is lossless, so the
                // quality of 100 has no effect; the result is whether compress wrote the image.
                return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Exception e) {
            Timber.w(e, "save icon failed: %s", iconUrl);
            return false;
        }
    }

    public static boolean existsIcon(String dir, String host) {
        return host != null && !host.isEmpty() && new File(dir, host + ".png").isFile();
    }

    /**
     * Removes the host's stored icon; false when there was none to remove.
     */
    public static boolean deleteIcon(String dir, String host) {
        // existsIcon runs first, so a null or empty host or an absent file gives false without any
        // delete call.
        return existsIcon(dir, host) && new File(dir, host + ".png").delete();
    }

    /**
     * The host's stored icon scaled to w x h px with rounded corners; null when there is none.
     */
    public static Drawable loadIcon(String dir, String host, int w, int h, int radius) {
        if (!existsIcon(dir, host)) {
            return null;
        }
        // The file can exist and still fail to decode, which gives null below.
        Bitmap bitmap = BitmapFactory.decodeFile(new File(dir, host + ".png").getAbsolutePath());
        // Scaled to exactly w x h without keeping the aspect ratio; RoundBitmapDrawable applies
        // the corner radius.
        return bitmap == null ? null : new RoundBitmapDrawable(Bitmap.createScaledBitmap(bitmap, w, h, true), radius);
    }

    /**
     * The coloured tile a letter is drawn on when a site has no icon.
     */
    public static Drawable letterIcon(int radius, int color) {
        // A GradientDrawable is a rectangle by default, so the corner radius is what rounds the
        // tile.
        GradientDrawable tile = new GradientDrawable();
        tile.setColor(color);
        tile.setCornerRadius(radius);
        return tile;
    }

    /**
     * A grey tile shown while a site has no icon; its corners are rounded by half of roundness.
     */
    public static Drawable placeholderIcon(Context context, int roundness) {
        // Example: roundness 16 gives a corner radius of 8.
        return letterIcon(roundness / 2, Color.LTGRAY);
    }

    /**
     * A launcher icon for a page: the site's stored icon, or else the title's first letter on the
     * site's colour.
     */
    public static Bitmap createIcon(Context context, String url, String title) {
        // The corner radii below are a quarter of this size; for example, a size of 144 px gives
        // 36 px.
        int size = Dimens.dpToPx(context, 48);
        Bitmap icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        // The file is found only if UrlUtils.getHost(url, false) yields the same host string that
        // saveIcon was given.
        Drawable site = loadIcon(getIconDir(context), UrlUtils.getHost(url, false), size, size, size / 4);
        boolean letter = site == null;
        if (letter) {
            // The tile colour is derived from the URL by HomepageGenerator.opaqueColor.
            site = letterIcon(size / 4, HomepageGenerator.opaqueColor(url));
        }
        site.setBounds(0, 0, size, size);
        site.draw(canvas);
        // The letter is drawn only on the fallback tile, never over a stored icon, and is skipped
        // for a null or blank title.
        if (letter && title != null && !title.trim().isEmpty()) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTextSize(size / 2f);
            paint.setTextAlign(Paint.Align.CENTER);
            // ascent is negative and descent positive, so subtracting half their sum lowers the
            // baseline until the glyph is centred. Example: size 144, ascent -54 and descent 14
            // put the baseline at 72 + 20 = 92.
            canvas.drawText(title.trim().substring(0, 1), size / 2f, size / 2f - (paint.ascent() + paint.descent()) / 2, paint);
        }
        return icon;
    }
}
