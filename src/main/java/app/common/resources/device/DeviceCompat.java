/*
 * Tells whether the device is a low-RAM build by reading a hidden system property through
 * reflection.
 */
package app.common.resources.device;

import java.lang.reflect.Method;

/**
 * Device traits that decide which WebView features are safe to turn on.
 */
public final class DeviceCompat {
    private DeviceCompat() {
    }

    /**
     * True on low-RAM builds (system property ro.config.low_ram), which cannot afford the extra
     * windows that multiple-window support opens.
     */
    public static boolean isRestrictedDevice() {
        try {
            // Reflection reaches the hidden android.os.SystemProperties class; any failure, such
            // as the class or method being absent or blocked, makes the device count as not
            // restricted.
            Class<?> properties = Class.forName("android.os.SystemProperties");
            Method getBoolean = properties.getMethod("getBoolean", String.class, boolean.class);
            return (Boolean) getBoolean.invoke(null, "ro.config.low_ram", false);
        } catch (Exception e) {
            return false;
        }
    }
}
