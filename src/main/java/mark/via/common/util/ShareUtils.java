/*
 * Sends non-empty text to a share chooser; null or empty text does nothing, and a device with no
 * receiving app fails silently.
 */
package mark.via.common.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

/**
 * Hands text (a link) to another app through the system's share sheet.
 */
public final class ShareUtils {
    private ShareUtils() {
    }

    public static void shareText(Context context, String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        try {
            // The chooser has no title, and NEW_TASK lets a non-activity context start it.
            context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
