/*
 * Holds one process-wide switch that other classes read and write directly; the class cannot be
 * instantiated.
 */
package app.adblock.config;

/**
 * Switches of the ad blocker shared by all its parts.
 */
public final class AdBlockConfig {
    /**
     * Prints the hiding lookups (MemoryFilterStore); set by AdBlocker.setDebug.
     */
    public static volatile boolean debug = false;

    private AdBlockConfig() {
    }
}
