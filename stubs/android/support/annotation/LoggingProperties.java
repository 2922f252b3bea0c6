package android.support.annotation;

/**
 * Stand-in for a marker left where log calls were stripped from the code (no library has it).
 * It does nothing.
 */
public final class LoggingProperties {
    private LoggingProperties() {
    }

    public static void DisableLogging() {
    }
}
