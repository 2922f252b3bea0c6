/*
 * Builds and starts intents that pass downloaded files and links to other apps or back to this
 * browser. File uris become FileProvider content uris from Android 7 on, because the platform
 * refuses to hand a raw file uri to another app there. Every intent carries
 * FLAG_ACTIVITY_NEW_TASK, so it can be started from a non-activity context such as the application
 * context. Failures to start are swallowed: openFileLocation reports them as false, and openUrl
 * drops them.
 */
package mark.via.common.util;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

import app.download.db.model.DownloadTask;
import mark.via.viewmodel.AppHolder;

/**
 * Intents that hand a downloaded file, its folder or its link to other apps.
 */
public final class FileIntents {
    private FileIntents() {
    }

    /**
     * A file uri is shared through the app's FileProvider from Android 7 on.
     */
    private static Uri shareable(Context context, Uri uri) {
        // Content uris and other non-file uris pass through unchanged, as does any uri below
        // Android 7.
        if (uri != null && "file".equals(uri.getScheme()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, "mark.via.gp.provider", new File(uri.getPath()));
        }
        return uri;
    }

    /**
     * Opens the task's file in an app for its type.
     */
    public static Intent createOpenIntent(DownloadTask task) {
        Uri uri = shareable(AppHolder.getContext(), task.getUri());
        String type = task.getMimeType() == null || task.getMimeType().isEmpty() ? "*/*" : task.getMimeType();
        return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Shows where the file is: its folder in a file manager, or the system's downloads list for a
     * file in shared storage. False when no app takes it.
     */
    public static boolean openFileLocation(Context context, Uri uri, String mimeType) {
        if (uri == null) {
            return false;
        }
        Intent intent;
        if ("file".equals(uri.getScheme())) {
            File folder = new File(uri.getPath()).getParentFile();
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(folder), "resource/folder");
        } else {
            intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Checked first so a missing handler returns false without an exception; the catch still
        // covers a handler that refuses at start time.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }

    /**
     * Opens the link in this browser.
     */
    public static void openUrl(Context context, String url) {
        // setPackage keeps the link inside this app instead of offering other browsers; if no
        // activity here takes the uri, nothing happens.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .setPackage(context.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
