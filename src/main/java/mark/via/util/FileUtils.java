/*
 * Static file helpers: directories inside the app's files dir, unused names for exports, recursive
 * delete, and small reads, writes and copies. The reads, writes and copies report failure by
 * returning null, false or an empty list instead of throwing.
 */
package mark.via.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public final class FileUtils {
    private FileUtils() {
    }

    /**
     * The path of a sub-directory of the app's files directory, created when missing. Null when
     * it cannot be created.
     */
    public static String getDirPath(Context context, String sub) {
        File dir = new File(context.getFilesDir(), sub);
        // An existing directory skips mkdirs. If a plain file already has that name, mkdirs fails
        // and null is returned.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return dir.getAbsolutePath();
    }

    /**
     * Where bookmarks are exported when no document picker is there (up to Android 9, with the
     * storage permission): the shared Download directory.
     */
    public static String getExportDir(Context context) {
        File dir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * A path in dir for baseName + ext that no file takes yet: "name.html", else "name (1).html",
     * and so on. ext includes its dot.
     */
    public static String createPath(String dir, String baseName, String ext) {
        File file = new File(dir, baseName + ext);
        // Tries numbers upward until a name is free: with name.html and name (1).html present, the
        // result is name (2).html.
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, baseName + " (" + i + ")" + ext);
        }
        return file.getAbsolutePath();
    }

    /**
     * The directory of the app's own copies of user files (home background and logo images).
     */
    public static String getStorageDir(Context context) {
        return getDirPath(context, "storage");
    }

    /**
     * Deletes a file, or a directory with everything in it.
     */
    public static boolean delete(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        // Children are deleted first because File.delete removes only empty directories. If
        // listFiles gives null, the directory delete below simply fails. The result reflects only
        // the top-level delete.
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    /**
     * The path of a file in the ad blocker's directory (filter lists, custom rules).
     */
    public static String getFilterFile(Context context, String name) {
        // When the filters directory cannot be made, getDirPath gives null and File uses the name
        // alone as the path.
        return new File(getDirPath(context, "filters"), name).getPath();
    }

    /**
     * The file of the filter lists one can subscribe to (see SubscriptionParser).
     */
    public static String getFilterListFile(Context context) {
        return getFilterFile(context, "lists.txt");
    }

    /**
     * The lines of a text file in a new list the caller may change; empty when it cannot be read.
     */
    public static List<String> readLines(String path) {
        try {
            // The copy makes the returned list changeable whatever readAllLines returns; catching
            // RuntimeException also covers a null path.
            return new ArrayList<>(Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            return new ArrayList<>();
        }
    }

    /**
     * Copies what the URI holds into dest and gives dest's path; null when it cannot be read or
     * written.
     */
    public static String copyUriToFile(Context context, Uri uri, File dest) {
        // Both streams are closed whatever happens. A null input stream ends in the catch like any
        // other failure, and each failure is logged with its uri.
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read reports the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return dest.getAbsolutePath();
        } catch (Exception e) {
            Timber.w(e, "copy failed: %s", uri);
            return null;
        }
    }

    /**
     * 0 for a missing file or a null path.
     */
    public static long getFileSize(String path) {
        // File.length also gives 0 for a file that does not exist.
        return path == null ? 0 : new File(path).length();
    }

    public static boolean delete(String path) {
        // A null path gives false without touching the file system.
        return path != null && delete(new File(path));
    }

    /**
     * Writes the text as UTF-8, replacing the file. False when it cannot be written.
     */
    public static boolean writeString(File file, String text) {
        // FileOutputStream truncates an existing file first, so none of a longer earlier content
        // survives.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
