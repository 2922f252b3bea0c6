package mark.via.model;

import android.net.Uri;

import java.io.File;

import timber.log.Timber;

public class OfflinePage {

    private final String path;
    private final long lastModified;
    private final int[] segments;

    public OfflinePage(String path, String name, long lastModified) {
        this.segments = new int[2];
        this.path = path;
        this.lastModified = lastModified;
        // The name starts just past the last separator and is as long as name (the file name
        // without its extension). With no separator, lastIndexOf gives -1, e.g. "a.pdf" with name
        // "a" yields 0..1.
        this.segments[0] = Math.max(path.lastIndexOf(File.separatorChar) + 1, 0);
        this.segments[1] = Math.min(this.segments[0] + name.length(), path.length());
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getName() {
        return path.substring(segments[0], segments[1]);
    }

    public String getPath() {
        return path;
    }

    public String getFileUri() {
        Timber.d("path: %s", path);
        return Uri.fromFile(new File(path)).toString();
    }

    public boolean isPdf() {
        // Matches only all-lower or all-upper extensions, so ".Pdf" is not a PDF here.
        return path.endsWith(".pdf") || path.endsWith(".PDF");
    }

    @Override
    public String toString() {
        return "OfflinePage{" +
                "path='" + path + '\'' +
                ", name='" + getName() + '\'' +
                ", lastModified='" + lastModified + '\'' +
                '}';
    }
}
