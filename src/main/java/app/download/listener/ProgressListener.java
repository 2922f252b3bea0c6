/*
 * Sends chunk progress and status changes through the store's lock. Each event first writes to the
 * store and recomputes the task's totals from its chunks, then posts to the main thread. Progress
 * goes to the ManagerListener callbacks and status changes go to the DownloadTaskListener
 * listeners. Both lists are copy-on-write, so adding or removing a listener during a callback is
 * allowed; a pass already running still sees the old list.
 */
package app.download.listener;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.common.download.listener.DownloadTaskListener;
import app.common.download.listener.ManagerListener;
import app.download.db.DownloadStore;
import app.download.db.model.DownloadChunk;
import app.download.db.model.DownloadTask;

/**
 * The one place the downloaders report to. It keeps the store up to date (chunk progress, task
 * status and error) and the task's downloaded bytes and speed, then passes each event on to the
 * listeners on the main thread. Status listeners run while holding the store's lock, which the
 * download manager takes around the queue too.
 */
public class ProgressListener {

    private final DownloadStore store;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<DownloadTaskListener> statusListeners = new CopyOnWriteArrayList<>();
    private final List<ManagerListener> progressListeners = new CopyOnWriteArrayList<>();

    public ProgressListener(DownloadStore store) {
        this.store = store;
    }

    public void addListener(DownloadTaskListener listener) {
        statusListeners.add(listener);
    }

    public void removeListener(DownloadTaskListener listener) {
        statusListeners.remove(listener);
    }

    public void addCallback(ManagerListener listener) {
        progressListeners.add(listener);
    }

    public void removeCallback(ManagerListener listener) {
        progressListeners.remove(listener);
    }

    /**
     * Sums the task's chunks (the same objects the workers update) into its downloaded bytes, and
     * their speeds into its speed while it downloads.
     */
    private void refresh(DownloadTask task) {
        // Null when the store has no chunks for the task, in which case the task's totals stay as
        // they were.
        List<DownloadChunk> chunks = store.getChunks(task.getId());
        if (chunks == null) {
            return;
        }
        long downloaded = 0;
        long speed = 0;
        for (DownloadChunk chunk : chunks) {
            downloaded += chunk.getDownloaded();
            speed += chunk.getSpeed();
        }
        task.setDownloadedBytes(downloaded);
        // The summed speed is kept only when the status is 92. Any other status stores -1.
        task.setSpeed(task.getStatus() == 92 ? speed : -1);
    }

    /**
     * A chunk worker's progress (at most once a second per chunk, and when it completes).
     */
    public void onProgress(DownloadTask task, DownloadChunk chunk, long downloaded, long length) {
        // updateChunk and refresh run under one lock, so a status change cannot store the task
        // between them with stale totals.
        synchronized (store) {
            store.updateChunk(chunk);
            refresh(task);
        }
        // The totals are read on the main thread when the post runs, so listeners may see values
        // newer than this event. The downloaded and length arguments are not passed on.
        mainHandler.post(() -> {
            for (ManagerListener listener : progressListeners) {
                listener.onTaskProgress(task, task.getDownloadedBytes(), task.getTotalBytes());
            }
        });
    }

    /**
     * A status change, from a downloader or the queue. The task is stored at once, so the queue
     * reads the new status when it fills its slots.
     */
    public void notifyStatusChanged(DownloadTask task, int oldStatus, int newStatus) {
        // refresh runs before updateTask, so the stored task carries the totals as of this change.
        synchronized (store) {
            refresh(task);
            store.updateTask(task);
        }
        mainHandler.post(() -> {
            // Listeners run while holding the store's lock, so any thread taking that lock waits
            // for them. A listener must not wait on a thread that needs the lock.
            synchronized (store) {
                for (DownloadTaskListener listener : statusListeners) {
                    listener.onTaskStateChanged(task, oldStatus, newStatus);
                }
            }
        });
    }
}
