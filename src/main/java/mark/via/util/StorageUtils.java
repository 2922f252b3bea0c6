/*
 * Creates, opens, renames and deletes downloaded files addressed by either content URIs or plain
 * file URIs. createDownloadUri reserves a target in the shared Downloads collection on Android
 * 10+, or picks an unused file name under external storage before that. The other methods branch
 * on the "file" scheme versus everything else, sending the latter through the ContentResolver. The
 * open and delete methods act on file URIs only while the storage write permission is granted.
 * rename on content URIs copies into a fresh target and then deletes whichever side is not kept.
 */
package mark.via.util;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageUtils {

    public static Uri createDownloadUri(Context context, String saveTo, String filename,
                                        String mimeType) {
        if (saveTo.isEmpty() || filename.isEmpty()) {
            return null;
        }
        // A leading separator marks an absolute path, e.g. "/sdcard/Download"; "Download" is
        // relative.
        boolean absolutePath = saveTo.charAt(0) == File.separatorChar;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (absolutePath) {
                // Scoped storage takes only paths relative to the volume, so an absolute one is
                // refused by throwing rather than by returning null.
                throw new IllegalArgumentException(
                    "Can not use absolute path on android10+");
            }
            Uri contentUri = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType == null ? "*/*" : mimeType);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, saveTo);

            ContentResolver resolver = context.getApplicationContext().getContentResolver();

            Uri uri = null;
            // A failed insert is swallowed and yields null.
            try {
                uri = resolver.insert(contentUri, values);
            } catch (Exception e) {
            }
            return uri;
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            if (!absolutePath) {
                // Relative paths are rooted at the external storage directory, e.g. "Download"
                // becomes "<root>/Download".
                saveTo = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + saveTo;
            }
            File dir = new File(saveTo);
            // A plain file sitting at the directory's path is deleted so the directory can be
            // made; if that delete fails the result is null.
            if (dir.exists() && dir.isFile()) {
                if (!dir.delete()) {
                    return null;
                }
            }
            if (!dir.exists() && !dir.mkdirs()) {
                return null;
            }
            // Only a name is chosen here; the file itself comes into being when the returned URI
            // is opened for writing.
            File file = uniqueFile(dir, filename);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // On API 24+ a file URI handed to another app throws FileUriExposedException, so a
                // FileProvider content URI with this authority is returned instead.
                return FileProvider.getUriForFile(context, "mark.via.gp.provider", file);
            }
            return Uri.fromFile(file);
        }
        // Before Android 10 without the write permission nothing is reserved.
        return null;
    }

    public static boolean deleteUri(Context context, Uri uri) {
        if (uri != null && context != null) {
            String scheme = uri.getScheme();
            // Here the scheme is compared ignoring case; a file URI without the write permission
            // or without a path returns false and deletes nothing.
            if ("file".equalsIgnoreCase(scheme)) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    String path = uri.getPath();
                    if (path != null) {
                        File file = new File(path);
                        return file.delete();
                    }
                }
            } else {
                ContentResolver resolver = context.getApplicationContext().getContentResolver();
                // True only when the provider reports at least one row removed.
                return resolver.delete(uri, null, null) > 0;
            }
        }
        return false;
    }

    public static InputStream openInputStream2(Context context, Uri uri) throws FileNotFoundException {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if ("file".equals(scheme)) {
            // Reading a file URI is gated on the write permission too; without it null comes back
            // instead of an exception.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            String path = uri.getPath();
            // A missing or unreadable file throws FileNotFoundException; the caller owns the
            // stream and must close it.
            return path == null ? null : new FileInputStream(path);
        } else {
            ContentResolver resolver = context.getApplicationContext().getContentResolver();
            // The resolver can throw FileNotFoundException as well, which the non-throwing
            // wrappers turn into null.
            return resolver.openInputStream(uri);
        }
    }

    public static OutputStream openOutputStream2(Context context, Uri uri) throws FileNotFoundException {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if ("file".equals(scheme)) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            String path = uri.getPath();
            // FileOutputStream creates the file, or truncates one that exists.
            return path == null ? null : new FileOutputStream(path);
        } else {
            ContentResolver resolver = context.getApplicationContext().getContentResolver();
            return resolver.openOutputStream(uri);
        }
    }

    /**
     * openInputStream2 for callers that take a failure as null.
     */
    public static InputStream openInputStream(Context context, Uri uri) {
        try {
            return openInputStream2(context, uri);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * openOutputStream2 for callers that take a failure as null.
     */
    public static OutputStream openOutputStream(Context context, Uri uri) {
        try {
            return openOutputStream2(context, uri);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    public static String getFileName(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getLastPathSegment();
        } else {
            String displayName = null;
            Cursor cursor = null;
            try {
                // Only the display-name column is asked for; a failed query is logged and handled
                // by the fallback below.
                cursor = context.getContentResolver().query(uri, new String[]{
                        OpenableColumns.DISPLAY_NAME
                }, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    displayName = cursor.getString(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // No row, a null name or an exception all fall back to the URI's last path segment,
            // which can itself be null.
            return displayName == null ? uri.getLastPathSegment() : displayName;
        }
    }

    private static File uniqueFile(File dir, String filename) {
        File file = new File(dir, filename);
        if (!file.exists()) {
            return file;
        }

        // Splitting at the last dot moves only the final extension: "a.tar.gz" becomes "a.tar
        // (1).gz", and "readme" with no dot becomes "readme (1)".
        int idx = filename.lastIndexOf('.');
        idx = idx >= 0 ? idx : filename.length();
        String nameWithoutExt = filename.substring(0, idx);
        String ext = filename.substring(idx);

        int i = 1;
        // Counts upward from 1 until a name is free; only existence is checked and nothing is
        // created.
        do {
            file = new File(dir, nameWithoutExt + " (" + i + ")" + ext);
            if (!file.exists()) {
                return file;
            }
            i++;
        } while (true);
    }

    public static boolean exists(Context context, Uri uri) {
        if (uri == null) {
            return false;
        }
        boolean exists = false;
        String scheme = uri.getScheme();
        if ("file".equals(scheme)) {
            String path = uri.getPath();
            // A null or empty path counts as not existing.
            if (path != null && !path.isEmpty()) {
                File file = new File(path);
                exists = file.exists();
            }
        } else {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[] {
                        OpenableColumns.DISPLAY_NAME
                }, null, null, null);
                // A content URI exists when the provider returns at least one row; a query error
                // counts as absent.
                exists = cursor != null && cursor.moveToFirst();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return exists;
    }

    public static Uri rename(Context context, Uri from, String saveTo, String filename,
                               String mimeType) {
        if (filename.isEmpty() || saveTo.isEmpty()) {
            return null;
        }
        if ("file".equals(from.getScheme())) {
            String path = from.getPath();
            if (path != null && !path.isEmpty()) {
                File file = new File(path);
                if (!file.exists()) {
                    return null;
                }
                // File URIs are renamed in place inside their parent directory; saveTo and
                // mimeType are not used on this path, and uniqueFile keeps an existing file from
                // being replaced.
                File to = uniqueFile(file.getParentFile(), filename);
                if (file.renameTo(to)) {
                    return Uri.fromFile(to);
                } else {
                    return null;
                }
            }
            return null;
        } else {
            // Content URIs are not renamed directly: a new target is created and the bytes are
            // copied. On Android 10+ an absolute saveTo throws here, before any copy starts.
            Uri to = createDownloadUri(context, saveTo, filename, mimeType);
            if (to == null) {
                return null;
            }
            InputStream is;
            OutputStream os;
            boolean success = false;
            try {
                is = openInputStream2(context, from);
                try {
                    os = openOutputStream2(context, to);
                    // If either stream fails to open, success stays false and the empty target is
                    // deleted below.
                    if (is != null && os != null) {
                        try {
                            byte[] buf = new byte[4096];
                            int len;
                            // Copies in 4096-byte chunks, flushing after each, until read returns
                            // -1 at end of input.
                            while ( (len = is.read(buf)) > 0) {
                                os.write(buf, 0, len);
                                os.flush();
                            }
                            success = true;
                        } catch (Throwable t) {
                            // The output is closed before rethrowing so its handle is not left
                            // open; the outer catch closes the input the same way.
                            try {
                                os.close();
                            } catch (Throwable t2) {
                                // no-op
                            }
                            throw t;
                        }
                    }
                    if (os != null) {
                        os.close();
                    }
                } catch (Throwable t) {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Throwable t2) {
                            // no-op
                        }
                    }
                    throw t;
                }
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                // Any I/O failure is only logged; the outcome is decided by success alone.
                e.printStackTrace();
            }
            // Drop the source after a full copy, otherwise drop the partial target
            if (success) {
                deleteUri(context, from);
            } else {
                deleteUri(context, to);
                // Null tells the caller the move failed and the source is still in place.
                to = null;
            }
            return to;
        }
    }

    /**
     * Creates a file in the shared Downloads directory and opens it for writing; null on any
     * failure.
     */
    public static OutputStream createDocument(Context context, String filename, String mimeType) {
        try {
            // On Android 10+ this is a relative path in the Downloads collection; earlier it
            // resolves under the external storage root with a numbered name if one is taken.
            // RuntimeException covers the absolute-path IllegalArgumentException and provider
            // errors.
            Uri uri = createDownloadUri(context, Environment.DIRECTORY_DOWNLOADS, filename, mimeType);
            return uri == null ? null : openOutputStream2(context, uri);
        } catch (FileNotFoundException | RuntimeException e) {
            return null;
        }
    }

    /**
     * The full path of a file in a directory of shared storage, as shown to the user.
     */
    public static String buildPath(String dir, String filename) {
        // Only builds the string; nothing is checked or created, e.g. "Download" and "a.txt" give
        // "<external root>/Download/a.txt".
        return new File(new File(Environment.getExternalStorageDirectory(), dir), filename).getAbsolutePath();
    }
}
