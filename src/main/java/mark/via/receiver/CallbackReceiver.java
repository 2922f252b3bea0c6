/*
 * Passes each broadcast's action and intent to one callback, so any caller can handle broadcasts
 * without writing its own receiver subclass.
 */
package mark.via.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CallbackReceiver extends BroadcastReceiver {

    public interface ReceiverCallback {
        void onAction(String action, Intent intent);
    }

    private final ReceiverCallback callback;

    public CallbackReceiver(ReceiverCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null callback or a null intent ends the call, so the callback only ever sees a
        // non-null intent.
        if (null == callback) return;
        if (null == intent) return;
        callback.onAction(intent.getAction(), intent);
    }
}
