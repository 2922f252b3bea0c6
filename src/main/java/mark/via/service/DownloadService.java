/*
 * Keeps a foreground service alive while downloads run and turns intents from notification actions
 * into calls on the shared download manager. onCreate registers the service as both listener and
 * callback, sets up notification channels and posts the ongoing notification; onDestroy
 * unregisters both. Task state and progress events refresh each task's notification through the
 * notifier. Whenever a pause or a final state leaves no pending tasks, the service removes its
 * notification and stops itself.
 */
package mark.via.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import app.common.download.DownloadManager;
import app.common.download.DownloadManagers;
import app.download.db.model.DownloadTask;
import app.download.db.entity.TaskStatus;
import app.common.download.listener.DownloadTaskListener;
import app.common.download.listener.ManagerListener;

import timber.log.Timber;

import mark.via.Trampoline;
import mark.via.gip.R;
import mark.via.download.DownloadNotifier;

public class DownloadService extends Service implements DownloadTaskListener, ManagerListener {

    /**
     * FLAG_IMMUTABLE exists only from API 23, so older devices get FLAG_UPDATE_CURRENT alone,
     * which refreshes an existing PendingIntent with the same request code.
     */
    private static final int pendingFlags =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;

    private DownloadManager taskManager;
    private DownloadNotifier notifier;

    private void showForegroundNotification() {
        // CLEAR_TASK with NEW_TASK starts Trampoline in a fresh task, carrying the action so the
        // receiving side can tell this tap apart.
        Intent intent = new Intent(this, Trampoline.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setAction("mark.via.DOWNLOADER");
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, pendingFlags);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "mark.via.FORGROUND")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentIntent(pendingIntent)
                .setContentTitle(getString(R.string.be))
                .setContentText(getString(R.string.bf))
                .setOngoing(true);
        // "progress" is the platform's progress category constant, set only on API 21 and later.
        if (Build.VERSION.SDK_INT >= 21) {
            builder.setCategory("progress");
        }
        // The foreground notification uses id 1. stopForeground(true) in stopForegroundService removes it
        // again.
        startForeground(1, builder.build());
    }

    /**
     * Removing the notification before stopSelf means no ongoing notification is left behind once
     * onDestroy runs.
     */
    private void stopForegroundService() {
        stopForeground(true);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        taskManager = DownloadManagers.get(this);
        taskManager.addListener(this);
        taskManager.addCallback(this);

        notifier = DownloadNotifier.getInstance(this);
        notifier.createNotificationChannels();

        showForegroundNotification();
    }

    @Override
    public void onDestroy() {
        Timber.d("on destroy");
        // Assumes onCreate ran and set taskManager, which the service lifecycle guarantees before
        // onDestroy.
        taskManager.removeListener(this);
        taskManager.removeCallback(this);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The system restarts a sticky service with a null intent, so a null action just keeps the
        // service running.
        String action = intent == null? null : intent.getAction();
        if (action == null || taskManager == null) return START_STICKY;

        switch (action) {
            case "mark.via.receiver.DownloadReceiver.REDOWNLOAD": {
                // A missing extra reads as 0, so ids of 0 or below are ignored.
                long id = intent.getLongExtra("id", 0);
                if (id > 0) taskManager.redownload(id);
                break;
            }
            case "mark.via.receiver.DownloadReceiver.PAUSE":
            case "mark.via.receiver.DownloadReceiver.RESUME": {
                long id = intent.getLongExtra("id", 0);
                if (id > 0) {
                    boolean isPause = "mark.via.receiver.DownloadReceiver.PAUSE".equals(action);
                    Timber.d("pause task %d: %s", id, isPause);
                    // The service stops only after a successful single pause that leaves nothing
                    // pending; a resume never stops it.
                    boolean done = isPause ? taskManager.pause(id) : taskManager.resume(id);
                    // this means there's no more available task, stop service
                    if (done && isPause && !taskManager.hasPendingTasks()) stopForegroundService();
                }
                break;
            }
            case "mark.via.receiver.DownloadReceiver.PAUSE_ALL":
                // pauseAll returning true stops the service, while resumeAll returning false does
                // the same; unknown actions fall through and are ignored.
                if (taskManager.pauseAll()) stopForegroundService();
                break;
            case "mark.via.receiver.DownloadReceiver.RESUME_ALL":
                if (!taskManager.resumeAll()) stopForegroundService();
                break;
        }
        return START_STICKY;
    }

    private void updateNotifier(DownloadTask task) {
        // The null check covers callbacks that may arrive before onCreate has set the notifier.
        if (notifier != null) notifier.updateNotification(task);
    }

    @Override
    public void onTaskStateChanged(DownloadTask task, int oldState, int newState) {
        Timber.d("task state changed, task: %s, state: %d -> %d", task.getName(), oldState, newState);
        updateNotifier(task);
        // if this task is completed / failed / cancelled and if there're no more pending tasks, stop service
        if (TaskStatus.isCompleted(newState) || TaskStatus.isFailed(newState) || TaskStatus.isPaused(newState)) {
            Timber.d("still has tasks in queue: %s", taskManager.hasPendingTasks());
            if (!taskManager.hasPendingTasks()) {
                Timber.d("stop self");
                stopForegroundService();
            }
        }
    }

    @Override
    public void onTaskProgress(DownloadTask task, long downloaded, long total) {
        // Every progress callback re-posts the task's notification with the latest task state.
        updateNotifier(task);
    }
}
