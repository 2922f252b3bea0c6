/*
 * Wraps Toast, ClipboardManager and DialogBuilder behind static calls that take a Context. The int
 * overloads resolve string resources with getString and then share one builder path, so confirm
 * and message dialogs look the same wherever they come from.
 */
package app.resources;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

import com.valmeno.support.dialog.DialogBuilder;

/**
 * Short messages, the clipboard, and the app's plain message and confirm dialogs.
 */
public final class ToastUtils {
    private ToastUtils() {
    }

    public static void show(Context context, int message) {
        // Always the short duration; no overload offers a long toast.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void show(Context context, CharSequence message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The name most callers use for show(Context, int).
     */
    public static void showToast(Context context, int message) {
        show(context, message);
    }

    /**
     * Puts the text on the clipboard and confirms it with the given message.
     */
    public static void copy(Context context, CharSequence text, int toastMsg) {
        // The clip label is null and the text replaces whatever the clipboard held; the toast
        // shows only after the clip is set.
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
        show(context, toastMsg);
    }

    /**
     * A dialog asking to confirm: OK runs the listener, Cancel only closes it.
     */
    public static void showConfirmDialog(Context context, int title, int message, DialogBuilder.ResultListener listener) {
        // Both ids are resolved here, so a missing string throws before any dialog is built.
        showTextConfirmDialog(context, context.getString(title), context.getString(message), listener);
    }

    public static void showConfirmDialog(Context context, int title, String message, DialogBuilder.ResultListener listener) {
        showTextConfirmDialog(context, context.getString(title), message, listener);
    }

    public static void showTextConfirmDialog(Context context, String title, String message, DialogBuilder.ResultListener listener) {
        // The listener is tied to the positive button only; Cancel has a null listener.
        DialogBuilder.with(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * A dialog that tells something; OK closes it.
     */
    public static void showMessageDialog(Context context, String title, String message) {
        // OK has a null listener, so pressing it only closes the dialog.
        DialogBuilder.with(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showInfoDialog(Context context, int title, int message) {
        // Resolves both ids and shows a message dialog with no confirm button and no listener.
        showMessageDialog(context, context.getString(title), context.getString(message));
    }
}
