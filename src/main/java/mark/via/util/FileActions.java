/*
 * Builds a view intent for a file path, picks a MIME type from the file's extension, and shows a
 * chooser.
 */
package mark.via.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Opens a file of the app's in another app that views its type. From Android 7 the file is handed
 * over through the app's FileProvider ("<package>.provider").
 */
public final class FileActions {
    private FileActions() {
    }

    public static void openFile(Context context, String path) {
        File file = new File(path);
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file)
                : Uri.fromFile(file);
        String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext == null ? "" : ext.toLowerCase());
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type == null ? "*/*" : type)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The read grant lets the chosen app open the content uri. NEW_TASK is set on both the
        // inner intent and the chooser because the context need not be an activity.
        context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
