/*
 * Static helpers that tag each line and pass it to Timber. info passes its message as the argument
 * to "%s", so percent signs in the message are printed as they are instead of being read as format
 * codes.
 */
package app.download.log;

import timber.log.Timber;

/**
 * The downloader's log, with a tag in front; it goes to Timber.
 */
public final class AppLogger {
    private AppLogger() {
    }

    public static void debug(String tag, String format, Object... args) {
        Timber.tag(tag).d(format, args);
    }

    public static void info(String tag, String message) {
        Timber.tag(tag).i("%s", message);
    }
}
