/*
 * Turns start, pause and restart requests into intents for DownloadService, each carrying the task
 * id and an action name; the service decides what each action does.
 */
package mark.via.download;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import mark.via.service.DownloadService;

/**
 * Sends a task's start, pause or restart to DownloadService, which runs it in the foreground.
 */
public final class DownloadController {
    private DownloadController() {
    }

    /**
     * Action names share the DownloadReceiver prefix that DownloadNotifier's buttons use. From
     * Android O the service must be started as a foreground service, which then has to call
     * startForeground promptly.
     */
    private static void send(Context context, String action, long id) {
        Intent intent = new Intent(context, DownloadService.class)
                .setAction("mark.via.receiver.DownloadReceiver." + action)
                .putExtra("id", id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Queues the task (a new one, or one that stopped); it continues where it stopped.
     */
    public static void start(Context context, long id) {
        send(context, "RESUME", id);
    }

    public static void pause(Context context, long id) {
        send(context, "PAUSE", id);
    }

    /**
     * Downloads the task again from byte 0.
     */
    public static void restart(Context context, long id) {
        send(context, "REDOWNLOAD", id);
    }
}
