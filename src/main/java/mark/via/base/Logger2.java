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

    /**
     * The names that many callers use: log for debug, d and logError for error.
     */
    public static void log(String message, Object... args) {
        debug(message, args);
    }

    public static void d(Throwable t) {
        error(t);
    }

    public static void logError(Throwable t) {
        error(t);
    }
}
