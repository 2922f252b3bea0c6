/*
 * Turns a stored target string into a FileWriter2. Strings with no scheme, or with the file
 * scheme, open a RandomAccessFile channel directly. Anything else goes through the ContentResolver
 * as a read-write descriptor, which the writer closes along with its channel. Each call opens a
 * separate writer, so several workers can each hold one on the same target.
 */
package app.download.io;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Opens a task's target file for writing at any position. The target is a content uri (MediaStore
 * or FileProvider), a file uri or a plain path; each worker opens its own writer on the same file.
 */
public class FileStore {

    private final Context context;

    public FileStore(Context context) {
        // Keeps the application context when there is one, so writers opened later do not hold on
        // to an activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public FileWriter2 openWriter(String path) throws IOException, IllegalArgumentException {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("no target file");
        }
        Uri uri = Uri.parse(path);
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            File file = new File(scheme == null ? path : uri.getPath());
            // Mode "rw" creates the file when it is missing. No source is passed, because closing
            // the channel also closes the file.
            return new FileWriter2(new RandomAccessFile(file, "rw").getChannel(), null);
        }
        ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "rw");
        if (descriptor == null) {
            throw new FileNotFoundException(path);
        }
        // The descriptor is passed as the source, so FileWriter2.close releases it after the
        // channel.
        return new FileWriter2(new FileOutputStream(descriptor.getFileDescriptor()).getChannel(), descriptor);
    }
}
