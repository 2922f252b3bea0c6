/*
 * Writes a flat zip archive from a list of files, reusing one copy buffer for every file.
 */
package mark.via.base.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipUtils {
    private ZipUtils() {
    }

    /**
     * Packs the files, each under its own name, into a new zip at zipPath. False when a file
     * cannot be read or the zip written.
     */
    public static Boolean zip(String zipPath, List<File> files) {
        byte[] buffer = new byte[8192];
        // An existing file at zipPath is replaced, and closing the stream at the end writes the
        // zip's central directory.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
            for (File file : files) {
                // Entries keep only the file name, so two files with the same name throw
                // ZipException, which is an IOException, and the method returns false.
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
                out.closeEntry();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
