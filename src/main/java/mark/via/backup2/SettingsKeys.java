/*
 * Holds only constant arrays of preference key names, with no logic, and cannot be instantiated.
 * Each key sits in the array for the type it is stored with, so it is read and written with the
 * matching boolean, string, int or long accessor.
 */
package mark.via.backup2;

/**
 * The AppConfig preference keys a backup carries (SettingsBackup), grouped by the type they are
 * stored with. Keys of this device only (versions, start counts, saved flags, the server and the
 * sync account, file paths) are left out.
 */
public final class SettingsKeys {
    private SettingsKeys() {
    }

    public static final String[] BOOLEAN_KEYS = {"nightMode", "fullscreen", "dimMode"};

    public static final String[] STRING_KEYS = {"language", "userAgent", "searchUrl", "customCss", "logo"};

    public static final String[] INT_KEYS = {"textZoom", "searchEngine", "layoutMode", "backgroundColor",
            "logoType", "custominfo", "logoinfo2", "searchinfo", "favinfo", "bginfo"};

    public static final String[] LONG_KEYS = {"webFlags"};
}
