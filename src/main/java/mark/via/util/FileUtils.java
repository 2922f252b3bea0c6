package mark.via.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class FileUtils {
    private FileUtils() {
    }

    /**
     * The path of a sub-directory of the app's files directory, created when missing. Null when
     * it cannot be created.
     */
    public static String getDirPath(Context context, String sub) {
        File dir = new File(context.getFilesDir(), sub);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return dir.getAbsolutePath();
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
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    /**
     * Writes the text as UTF-8, replacing the file. False when it cannot be written.
     */
    public static boolean writeString(File file, String text) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
