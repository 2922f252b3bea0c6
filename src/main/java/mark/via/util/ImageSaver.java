/*
 * Copies the content behind a Uri into a named file in FileUtils.getStorageDir on the io
 * scheduler, wrapped in a Maybe so callers get the stored path, an empty completion or an error.
 */
package mark.via.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Copies a picked image into the app's storage directory.
 */
public final class ImageSaver {
    private ImageSaver() {
    }

    /**
     * Copies the content at uri to name + ext in FileUtils.getStorageDir, on the io scheduler, and
     * emits the copy's absolute path. A null uri (the picker was cancelled) completes empty; a
     * failed copy ends in an error.
     */
    public static Maybe<String> save(Context context, Uri uri, String name, String ext) {
        // The application context is captured so that the pending copy does not hold on to an
        // Activity.
        Context app = context.getApplicationContext();
        // Nothing runs until subscription; a null returned from the callable completes the Maybe
        // empty.
        return Maybe.fromCallable(() -> {
            if (uri == null) {
                return null;
            }
            // An existing file with the same name and extension is overwritten.
            File file = new File(FileUtils.getStorageDir(app), name + ext);
            try (InputStream in = app.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                if (in == null) {
                    throw new IOException("cannot open " + uri);
                }
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at the end of the stream; with an 8 KB buffer it does not return
                // 0 before then.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            return file.getAbsolutePath();
        }).subscribeOn(Schedulers.io());
    }
}
