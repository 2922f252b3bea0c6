/*
 * Thin wrappers over the platform MimeTypeMap that lowercase their input first, so "IMAGE/PNG" and
 * "image/png" give the same answer. Null or empty input skips the lookup and gives null or the
 * fallback.
 */
package app.download.util;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * MIME type and extension lookups (the platform's MimeTypeMap).
 */
public final class MimeTypes {
    private MimeTypes() {
    }

    /**
     * The usual extension of a type, or null when unknown.
     */
    public static String getExtension(String mimeType) {
        if (mimeType == null || mimeType.isEmpty()) {
            return null;
        }
        // Null when the map knows no extension for the type.
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType.toLowerCase(Locale.ROOT));
    }

    /**
     * The type of an extension, or the fallback when the extension is unknown.
     */
    public static String fromExtension(String extension, String fallback) {
        if (extension == null || extension.isEmpty()) {
            return fallback;
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
        return type == null ? fallback : type;
    }
}
