/*
 * Turns download control broadcasts into service starts: each recognised action is sent to
 * DownloadService under the same name, and unrecognised actions are ignored.
 */
package mark.via.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import timber.log.Timber;

import mark.via.service.DownloadService;

public class DownloadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (null == action) return;
        Timber.d("receive action: %s", action);
        switch (action) {
            case "mark.via.receiver.DownloadReceiver.PAUSE": // fall through
            case "mark.via.receiver.DownloadReceiver.RESUME": // fall through
            case "mark.via.receiver.DownloadReceiver.REDOWNLOAD":
                // The three single-download actions pass on the download id; if the broadcast had
                // none, the id is sent as 0.
                Intent i = new Intent(context.getApplicationContext(), DownloadService.class);
                i.setAction(action);
                i.putExtra("id", intent.getLongExtra("id", 0L));
                context.startService(i);
                break;
            case "mark.via.receiver.DownloadReceiver.RESUME_ALL": // fall through
            case "mark.via.receiver.DownloadReceiver.PAUSE_ALL":
                // The pause-all and resume-all actions act on every download, so no id is
                // attached.
                Intent i2 = new Intent(context.getApplicationContext(), DownloadService.class);
                i2.setAction(action);
                context.startService(i2);
                break;
        }
    }
}
