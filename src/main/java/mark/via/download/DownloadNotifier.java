/*
 * Builds and posts download notifications from one shared instance. On Android O and later
 * createNotificationChannels must have run before updateNotification posts on the tasks channel.
 * Each task maps to notification id ID_BASE plus its id, and its button is a broadcast to
 * DownloadReceiver with an action name DownloadController also sends to the service.
 */
package mark.via.download;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.download.db.entity.TaskStatus;
import app.download.db.model.DownloadTask;
import mark.via.Trampoline;
import mark.via.gip.R;
import mark.via.receiver.DownloadReceiver;
import mark.via.util.FileSizeUtil;

/**
 * The download notifications: the service's channel ("mark.via.FORGROUND") and one notification
 * per task on the tasks channel, with its pause, resume or download-again action (sent to
 * DownloadReceiver). Tapping one opens the downloads screen.
 */
public class DownloadNotifier {

    private static final String TASK_CHANNEL = "mark.via.DOWNLOADS";
    /**
     * Task notifications use this plus the task id; 1 is the service's own notification.
     */
    private static final int ID_BASE = 1000;

    /**
     * Lazily created by getInstance, which is synchronized so two threads cannot create two; it
     * keeps the application context, never an Activity.
     */
    private static DownloadNotifier instance;

    private final Context context;
    private final NotificationManager manager;

    private DownloadNotifier(Context context) {
        this.context = context;
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static synchronized DownloadNotifier getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadNotifier(context.getApplicationContext());
        }
        return instance;
    }

    public void createNotificationChannels() {
        // Channels exist only from Android O, so older versions need none. Creating a channel id
        // that already exists does not duplicate it, so repeated calls are harmless.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        manager.createNotificationChannel(new NotificationChannel("mark.via.FORGROUND",
                context.getString(R.string.download_channel_service), NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel(TASK_CHANNEL,
                context.getString(R.string.download_channel_tasks), NotificationManager.IMPORTANCE_LOW));
    }

    private static int flags() {
        // FLAG_IMMUTABLE exists from API 23 and is required for newer targets; FLAG_UPDATE_CURRENT
        // replaces the extras of a matching existing PendingIntent.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
    }

    private PendingIntent action(String action, long id) {
        Intent intent = new Intent(context, DownloadReceiver.class)
                .setAction("mark.via.receiver.DownloadReceiver." + action)
                .putExtra("id", id);
        // The task id doubles as request code: extras do not make intents distinct, so without it
        // two tasks' PAUSE intents would share one PendingIntent and the latest id would overwrite
        // the other.
        return PendingIntent.getBroadcast(context, (int) id, intent, flags());
    }

    /**
     * Shows the task as it is now: progress while active, an action to pause, resume or download
     * again, and a plain note once completed.
     */
    public void updateNotification(DownloadTask task) {
        int status = task.getStatus();
        // Every task's tap builds the same Trampoline intent, so request code 0 is shared.
        Intent open = new Intent(context, Trampoline.class).setAction("mark.via.DOWNLOADER")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, TASK_CHANNEL)
                .setContentTitle(task.getName().isEmpty() ? task.getUrl() : task.getName())
                .setContentIntent(PendingIntent.getActivity(context, 0, open, flags()))
                .setOnlyAlertOnce(true);
        // Completed is tested first, then active or pending, then paused; any other status gets
        // the failure look with a download-again action.
        if (TaskStatus.isCompleted(status)) {
            builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentText(context.getString(R.string.download_done))
                    .setAutoCancel(true);
        } else if (TaskStatus.isActive(status) || TaskStatus.isPending(status)) {
            long total = task.getTotalBytes();
            builder.setSmallIcon(android.R.drawable.stat_sys_download)
                    .setOngoing(true)
                    .setContentText(total > 0 ? context.getString(R.string.size_progress,
                            FileSizeUtil.format(task.getDownloadedBytes()), FileSizeUtil.format(total))
                            : FileSizeUtil.format(task.getDownloadedBytes()))
                    .setProgress(1000, total > 0 ? (int) (task.getDownloadedBytes() * 1000L / total) : 0, total <= 0)
                    .addAction(0, context.getString(R.string.action_pause), action("PAUSE", task.getId()));
        } else if (TaskStatus.isPaused(status)) {
            builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentText(context.getString(R.string.state_paused))
                    .addAction(0, context.getString(R.string.action_resume), action("RESUME", task.getId()));
        } else {
            builder.setSmallIcon(android.R.drawable.stat_notify_error)
                    .setContentText(task.getErrorMessage() == null ? context.getString(R.string.state_failed) : task.getErrorMessage())
                    .addAction(0, context.getString(R.string.a9), action("REDOWNLOAD", task.getId()));
        }
        // Task 7 posts as 1007; cancel uses the same sum, so both must change together.
        manager.notify(ID_BASE + (int) task.getId(), builder.build());
    }

    public void cancel(long taskId) {
        manager.cancel(ID_BASE + (int) taskId);
    }
}
