/*
 * Builds a download-list view of plain files in a folder by turning each into a LocalDownloadTask
 * with file-derived name, type, size and times, and deletes such a file by its uri path.
 */
package mark.via.download;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.download.db.model.DownloadTask;
import app.download.util.MimeTypes;

/**
 * Files in the app's own folder under the shared downloads (saved there directly, without a
 * download task), listed as completed downloads.
 */
public final class DownloadFiles {
    private DownloadFiles() {
    }

    /**
     * Computed once at class load: the Browser folder inside the shared Downloads directory.
     */
    public static final String DEFAULT_PATH = new File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Browser").getPath();

    /**
     * One completed task per file in the folder, with negative ids so they never match a task of
     * the download manager.
     */
    public static List<LocalDownloadTask> loadTasks(Context context, String dir) {
        List<LocalDownloadTask> tasks = new ArrayList<>();
        File[] files = new File(dir).listFiles();
        // listFiles gives null when dir is missing or not a readable directory, which yields an
        // empty list.
        if (files == null) {
            return tasks;
        }
        for (File file : files) {
            // Subfolders and dot-prefixed hidden files are left out.
            if (!file.isFile() || file.getName().startsWith(".")) {
                continue;
            }
            LocalDownloadTask task = new LocalDownloadTask();
            // Ids run -1, -2, and so on in the order listFiles returns, which is not sorted.
            task.setId(-(tasks.size() + 1));
            task.setName(file.getName());
            task.setDirectory(dir);
            task.setUri(Uri.fromFile(file));
            int dot = file.getName().lastIndexOf('.');
            // The type comes from the text after the last dot, so a.tar.gz is looked up as gz;
            // names with no dot get a null type.
            task.setMimeType(dot > 0 ? MimeTypes.fromExtension(file.getName().substring(dot + 1), null) : null);
            task.setStatus(100);
            task.setTotalBytes(file.length());
            task.setDownloadedBytes(file.length());
            // lastModified is in milliseconds; dividing by 1000 stores seconds.
            task.setCreatedAt(file.lastModified() / 1000);
            task.setUpdatedAt(file.lastModified() / 1000);
            tasks.add(task);
        }
        return tasks;
    }

    /**
     * Deletes a listed file; true when it is gone.
     */
    public static boolean delete(Context context, DownloadTask task) {
        String path = task.getUri() == null ? null : task.getUri().getPath();
        // True if the delete succeeds or the file is already absent; a task without uri or path
        // gives false.
        return path != null && (new File(path).delete() || !new File(path).exists());
    }
}
