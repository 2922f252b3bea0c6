/*
 * Turns epoch milliseconds into a locale-formatted date that includes the year and the time of
 * day.
 */
package mark.via.util;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * A moment (epoch milliseconds) as the device shows dates and times, e.g. a saved page's time.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(Context context, long millis) {
        // FORMAT_SHOW_TIME follows the device's 12- or 24-hour setting, read through the given
        // context.
        return DateUtils.formatDateTime(context, millis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
    }
}
