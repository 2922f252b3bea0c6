/*
 * Stateless helpers for naming and classifying a download. They build a file name from the URL and
 * headers, check for text from the type or the extension, and read the full size from a
 * Content-Range header.
 */
package app.download.util;

import android.webkit.URLUtil;

import java.util.Locale;

/**
 * File name and header helpers of the downloader.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /**
     * The file name for a download: from Content-Disposition, else from the URL, with an extension
     * from the type when the name has none. Never null.
     */
    public static String getFileName(String url, String contentDisposition, String mimeType) {
        // URLUtil.guessFileName does the work, and the null check keeps the never-null promise.
        String name = URLUtil.guessFileName(url, contentDisposition, mimeType);
        return name == null ? "downloadfile" : name;
    }

    /**
     * Whether a response is text (a page or plain text) by its type, or by the extension when
     * there is no type.
     */
    public static boolean isTextType(String contentType, String extension) {
        if (contentType != null && !contentType.isEmpty()) {
            String type = contentType.toLowerCase(Locale.ROOT);
            // Only the prefix is tested for "text/", so a value such as "text/html; charset=utf-8"
            // still matches. The xhtml type must match exactly, with no parameters.
            return type.startsWith("text/") || type.equals("application/xhtml+xml");
        }
        // When a type is present it decides alone; the extension is used only when the type is
        // null or empty.
        if (extension == null) {
            return false;
        }
        String ext = extension.toLowerCase(Locale.ROOT);
        return ext.equals("htm") || ext.equals("html") || ext.equals("txt");
    }

    /**
     * The full length from a Content-Range value: "bytes 0-99/1234" gives 1234; an absent, unknown
     * ("*") or unreadable total gives -1.
     */
    public static long parseTotalLength(String contentRange) {
        if (contentRange == null) {
            return -1;
        }
        // lastIndexOf takes the part after the final slash, which is the total.
        int slash = contentRange.lastIndexOf('/');
        if (slash < 0) {
            return -1;
        }
        try {
            return Long.parseLong(contentRange.substring(slash + 1).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
