package mark.via.base;

import timber.log.Timber;

/**
 * The app's log calls, handed on to Timber.
 */
public final class Logger2 {
    private Logger2() {
    }

    /**
     * A Timber tree; FileLogTree extends it and is planted with Timber.plant.
     */
    public abstract static class LogTree extends Timber.Tree {
    }

    public static void debug(String message, Object... args) {
        Timber.d(message, args);
    }

    public static void warn(String message, Object... args) {
        Timber.w(message, args);
    }

    public static void error(Throwable t) {
        Timber.e(t);
    }

    /** Logs a caught exception at debug level. */
    public static void d(Throwable t) {
        Timber.d(t);
    }
}
