/*
 * Stands in for the media provider under its authority, so content Uris the app creates for
 * downloads land in a temp folder. insert() makes the file and hands out an id Uri. query,
 * openFile, delete and file() all find the file again through that id in the shared files map.
 */
package mark.via.download;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's MediaStore (authority "media") for tests: a row per inserted file, kept in a temp
 * folder, with its display name, file access and delete.
 */
public class MediaStoreStandIn extends ContentProvider {
    /**
     * Keyed by the id at the end of each Uri; tests read it through file(uri).
     */
    final Map<Long, File> files = new HashMap<>();
    private File dir;
    private long nextId = 1;

    static MediaStoreStandIn install() {
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    File file(Uri uri) {
        return files.get(ContentUris.parseId(uri));
    }

    @Override
    public boolean onCreate() {
        try {
            // Each provider instance gets a fresh temp folder of its own.
            dir = Files.createTempDirectory("media").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        File file = new File(dir, name);
        // Adds a counter before the extension until the name is free: a second "big.bin" becomes
        // "big (1).bin". A name with no dot, or only a leading one, gets the counter at the end.
        for (int i = 1; file.exists(); i++) {
            int dot = name.lastIndexOf('.');
            file = new File(dir, dot > 0 ? name.substring(0, dot) + " (" + i + ")" + name.substring(dot) : name + " (" + i + ")");
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }
        // Ids start at 1 and only grow, so a deleted id is never reused.
        long id = nextId++;
        files.put(id, file);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        File file = files.get(ContentUris.parseId(uri));
        // Only the display-name column exists; a Uri with no live file yields an empty cursor
        // rather than null.
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
        if (file != null && file.exists()) {
            cursor.addRow(new Object[]{file.getName()});
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = files.get(ContentUris.parseId(uri));
        if (file == null || !file.exists()) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        File file = files.remove(ContentUris.parseId(uri));
        // The mapping is dropped even when the file cannot be deleted; 1 is returned only if both
        // happen.
        return file != null && file.delete() ? 1 : 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
