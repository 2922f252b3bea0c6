/*
 * Parses data: URLs by position only: the part between "data:" and the first comma is the header,
 * and the rest is the payload. getContentLength decodes the payload to count its bytes.
 * getMimeType reads the header up to its first semicolon. buildFileName supplies a name when none
 * is given.
 */
package app.lib.download.util;

import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * data: URLs ("data:[type][;base64],payload"): their type, decoded size and a file name.
 */
public final class UrlUtil {
    private UrlUtil() {
    }

    /**
     * Callers check the "data:" prefix first. With no comma, the header is empty.
     */
    private static String header(String dataUrl) {
        int comma = dataUrl.indexOf(',');
        return comma < 0 ? "" : dataUrl.substring("data:".length(), comma);
    }

    /**
     * The number of bytes the URL decodes to, or -1 when it is not a readable data URL.
     */
    public static long getContentLength(String dataUrl) {
        int comma = dataUrl == null ? -1 : dataUrl.indexOf(',');
        // The comma test also covers a null URL, because comma is set to -1 for it.
        if (comma < 0 || !dataUrl.startsWith("data:")) {
            return -1;
        }
        String payload = dataUrl.substring(comma + 1);
        try {
            // Base64 is used only when the header ends in ";base64". For example, the 4-character
            // payload "AAAA" decodes to 3 bytes.
            if (header(dataUrl).endsWith(";base64")) {
                return Base64.decode(payload, Base64.DEFAULT).length;
            }
            // Other payloads are percent-decoded. A '+' is escaped first so URLDecoder keeps it
            // instead of turning it into a space. The decoded text's UTF-8 length is then counted,
            // so %C3%A9 counts as 2 bytes.
            return URLDecoder.decode(payload.replace("+", "%2B"), "UTF-8").getBytes(StandardCharsets.UTF_8).length;
        } catch (Exception e) {
            // Bad base64 or a bad percent escape gives -1 instead of an exception.
            return -1;
        }
    }

    /**
     * The type named in the URL; "text/plain" when it names none.
     */
    public static String getMimeType(String dataUrl) {
        String type = dataUrl == null || !dataUrl.startsWith("data:") ? "" : header(dataUrl);
        int semicolon = type.indexOf(';');
        if (semicolon >= 0) {
            type = type.substring(0, semicolon);
        }
        // Both "data:,x" and "data:;base64,x" have an empty type here and give text/plain.
        return type.trim().isEmpty() ? "text/plain" : type.trim();
    }

    /**
     * The name, or "download" with the type's extension when there is no name.
     */
    public static String buildFileName(String mimeType, String name) {
        if (name != null && !name.isEmpty()) {
            return name;
        }
        // Unlike MimeTypes, this does not lowercase the type, so the type must already be
        // lowercase to find an extension. For example, image/png gives download.png.
        String ext = mimeType == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        return ext == null ? "download" : "download." + ext;
    }
}
