/*
 * Builds mail intents for the system to route; the class holds only static helpers.
 */
package mark.via.base.util;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public final class IntentUtils {
    private IntentUtils() {
    }

    /**
     * A mail to one address, for the mail apps only (mailto:). Empty parts are left out; cc, when
     * given, is copied in.
     */
    public static Intent createEmailIntent(String to, String subject, String body, String cc) {
        // ACTION_SENDTO with a mailto: URI lets only mail apps answer; to is appended as given, so
        // a null becomes the text null.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        if (!TextUtils.isEmpty(subject)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (!TextUtils.isEmpty(body)) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        if (!TextUtils.isEmpty(cc)) {
            // EXTRA_CC expects a string array, so the single address is wrapped in one.
            intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
        }
        return intent;
    }
}
