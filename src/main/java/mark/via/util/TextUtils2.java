/*
 * Thin wrappers over Uri encoding and decoding, plus a tolerant decoder for stored script code and
 * the password hash.
 */
package mark.via.util;

import android.net.Uri;

public final class TextUtils2 {
    private TextUtils2() {
    }

    /**
     * URL-style encoding, used for stored script code and for folder names in folder:// URLs.
     */
    public static String encode(String text) {
        return Uri.encode(text);
    }

    public static String decode(String text) {
        return Uri.decode(text);
    }

    /**
     * Stored script code as plain code, never null. Code stored encoded holds only the characters
     * encode leaves; anything else (spaces, line breaks, operators) was stored as typed and is
     * passed through.
     */
    public static String normalize(String code) {
        if (code == null) {
            return "";
        }
        // Example: "a%3Db" matches and decodes to "a=b". "x = 1" holds spaces, so it is returned
        // unchanged. "run" matches but has no %, so decoding leaves it as it is.
        return code.matches("[A-Za-z0-9_\\-!.~'()*%]*") ? Uri.decode(code) : code;
    }

    /**
     * The MD5 of the text's UTF-8 bytes as lower-case hex: the password form the sync server gets
     * and the one kept after a login.
     */
    public static String hash(String text) {
        return FileSizeUtil.md5(text);
    }
}
