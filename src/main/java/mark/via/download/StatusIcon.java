/*
 * Pairs a download row's drawable resource code with an optional loaded preview drawable; the
 * one-argument constructor leaves the preview null.
 */
package mark.via.download;

import android.graphics.drawable.Drawable;

/**
 * A download row's icon: the file-type drawable resource (code), and the preview loaded for it
 * (an app icon or a thumbnail) once there is one.
 */
public class StatusIcon {

    private final int code;
    private final Drawable icon;

    public StatusIcon(int code) {
        this(code, null);
    }

    public StatusIcon(int code, Drawable icon) {
        this.code = code;
        this.icon = icon;
    }

    /**
     * True once a preview was supplied; otherwise only the code is available.
     */
    public boolean hasIcon() {
        return icon != null;
    }

    public Drawable getIcon() {
        return icon;
    }

    public int getCode() {
        return code;
    }
}
