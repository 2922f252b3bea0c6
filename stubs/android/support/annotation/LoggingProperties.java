/*
 * Stand-in: marks a log call that was taken out of the code (the text built before it is not
 * used). No library has this class; it does nothing.
 */
package android.support.annotation;

public final class LoggingProperties {
    private LoggingProperties() {
    }

    public static void DisableLogging() {
    }
}
