package app.resources;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

import com.valmeno.support.dialog.DialogBuilder;

/**
 * Short messages and the clipboard.
 */
public final class ToastUtils {
    private ToastUtils() {
    }

    public static void show(Context context, int message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Puts the text on the clipboard and confirms it with the given message.
     */
    public static void copy(Context context, CharSequence text, int toastMsg) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
        Toast.makeText(context, toastMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks the user to confirm; the listener runs on OK.
     */
    public static void showConfirmDialog(Context context, int title, String message, DialogBuilder.ResultListener listener) {
        DialogBuilder.with(context).setTitle(title).setMessageText(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
