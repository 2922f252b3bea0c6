/*
 * Asks the update server for an answer and turns it into a FileLoadRequest. The caller uses that
 * request either to download and open a file or to open a page. requestUpdate and downloadFile
 * block on the network, so they belong off the main thread, while open and openFile start
 * activities from the calling Activity. openFile falls back to open with the same request, whose
 * source is then the file URL. Every failure is logged and turned into a fallback rather than
 * thrown.
 */
package mark.via.base.file;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import mark.via.backup2.AppConfig;
import mark.via.viewmodel.AppHolder;
import timber.log.Timber;

/**
 * The update check. The update URL is asked with this app's version code
 * ({@code GET <update url>?code=N}); an answer {@code {"url": "<file url>", "name": "<file name>"}}
 * asks for that file to be fetched and opened. Any other answer, or no answer, opens the update
 * page itself.
 */
public final class FileLoader {
    /**
     * Applied separately to connecting and to each read, so a slow but steady download is not cut
     * off by it.
     */
    private static final int TIMEOUT_MS = 5000;

    private FileLoader() {
    }

    /**
     * A file to fetch from source and save as target, or, with no target, a page to open.
     */
    public static final class FileLoadRequest {
        private final String source;
        private final String target;

        FileLoadRequest(String source, String target) {
            this.source = source;
            this.target = target;
        }

        /**
         * False for the fallback request from requestUpdate, whose target is null; an empty name
         * counts the same.
         */
        public boolean needsFile() {
            return target != null && !target.isEmpty();
        }

        public String getSource() {
            return source;
        }

        public String getTarget() {
            return target;
        }
    }

    /**
     * Blocks on the network; never null.
     */
    public static FileLoadRequest requestUpdate() {
        String updateUrl = AppConfig.getServer().getUpdateUrl();
        try {
            // The version code is added as one more query parameter: an update URL ending in
            // /check becomes /check?code=N, and one ending in /check?a=1 becomes
            // /check?a=1&code=N.
            String query = updateUrl + (updateUrl.contains("?") ? "&" : "?") + "code=" + AppHolder.getConfig().getVersionCode();
            HttpURLConnection conn = (HttpURLConnection) new URL(query).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            try {
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    try (InputStream in = conn.getInputStream()) {
                        copy(in, body);
                    }
                    // A body that is not a JSON object throws here and lands in the catch below,
                    // which gives the page request.
                    JSONObject obj = new JSONObject(body.toString("UTF-8"));
                    String url = obj.optString("url", "");
                    String name = obj.optString("name", "");
                    // Both fields must be present and non-empty; a reply with only a url still
                    // opens the update page.
                    if (!url.isEmpty() && !name.isEmpty()) {
                        return new FileLoadRequest(url, name);
                    }
                }
            } finally {
                // Runs on the early return too, so the connection is released whichever way the
                // block is left.
                conn.disconnect();
            }
        } catch (Exception e) {
            Timber.w(e, "update check failed");
        }
        // Reached on a non-200 reply, an incomplete answer or any exception; the null target makes
        // needsFile false.
        return new FileLoadRequest(updateUrl, null);
    }

    /**
     * Downloads source into the app's download directory under the target's file name. Null when
     * the download fails.
     */
    public static File downloadFile(Context context, String source, String target) {
        // getExternalFilesDir can return null when shared storage is not available, hence the
        // fallback to a downloads folder in internal storage.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = new File(context.getFilesDir(), "downloads");
        }
        // Only the last path part of target is kept, so a name such as a/b/update.apk is saved as
        // update.apk directly in dir.
        File file = new File(dir, new File(target).getName());
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return null;
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(source).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                // An existing file of the same name is overwritten. On a non-200 reply the file is
                // never opened, so nothing is written.
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
            } finally {
                conn.disconnect();
            }
            return file;
        } catch (Exception e) {
            Timber.w(e, "download failed: %s", source);
            // Removes a partly written file so a broken download is not left behind.
            file.delete();
            return null;
        }
    }

    /**
     * Opens the request's page in this browser.
     */
    public static void open(Activity activity, FileLoadRequest req) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(req.getSource()));
        // Sending the intent to this activity's own class opens the URL in this browser instead of
        // letting the system pick an app.
        intent.setClass(activity, activity.getClass());
        activity.startActivity(intent);
    }

    /**
     * Hands the fetched file to the app that views its type, or opens the page when none can.
     */
    public static void openFile(Activity activity, FileLoadRequest req, File file) {
        try {
            // The authority must match a FileProvider declared as the package name plus .provider;
            // a file outside its configured paths throws IllegalArgumentException, which is caught
            // below.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
            String name = file.getName();
            // Takes the text after the last dot, lower-cased, so Update.APK gives apk; a name with
            // no dot yields the whole name.
            String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
            String mime = "apk".equals(ext) ? "application/vnd.android.package-archive"
                    : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mime == null ? "*/*" : mime);
            // Lets the receiving app read the content URI, which it could not otherwise open.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            Timber.w(e, "cannot open %s", file);
            open(activity, req);
        }
    }

    /**
     * Leaves both streams open; the callers close them with try-with-resources.
     */
    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
