/*
 * Front door to the download system for the UI and the service: task changes go to DownloadQueue,
 * reads go straight to DownloadStore, and listener registration goes to the ProgressListener
 * dispatcher. Every queue call runs inside synchronized (store), so two queue calls never
 * interleave. getAll and update run without that lock.
 */
package app.common.download;

import java.util.List;

import app.common.download.listener.DownloadTaskListener;
import app.common.download.listener.ManagerListener;
import app.download.DownloadQueue;
import app.download.db.DownloadStore;
import app.download.db.entity.TaskStatus;
import app.download.db.model.DownloadTask;
import app.download.listener.ProgressListener;

/**
 * The app's one download manager (built by AppModule): the downloads screen, the browser and the
 * download service reach the queue and the task store through it. Queue calls hold the store's
 * lock, the same one the status events are delivered under.
 */
public class DownloadManager {

    private final DownloadQueue queue;
    private final DownloadStore store;
    private final ProgressListener dispatcher;

    public DownloadManager(DownloadQueue queue, DownloadStore store, ProgressListener dispatcher) {
        this.queue = queue;
        this.store = store;
        this.dispatcher = dispatcher;
    }

    /**
     * All stored tasks, newest first.
     */
    public List<DownloadTask> getAll() {
        return store.getAllTasks();
    }

    /**
     * Stores a new task and returns its id (0 when storing failed). A task added with status 8
     * waits for resume().
     */
    public long insert(DownloadTask task) {
        synchronized (store) {
            // Returns whatever queue.insertRecord returns, and the status set on the task
            // beforehand decides whether it waits for resume.
            return queue.insertRecord(task);
        }
    }

    public boolean update(DownloadTask task) {
        // Writes the task to the store directly, outside the lock and without going through the
        // queue.
        return store.updateTask(task);
    }

    /**
     * Stops the task if it runs and removes it with its chunks; the file is left to the caller.
     */
    public boolean delete(long id) {
        synchronized (store) {
            return queue.remove(id);
        }
    }

    public boolean pause(long id) {
        synchronized (store) {
            return queue.pause(id);
        }
    }

    /**
     * Queues the task again (it continues where it stopped).
     */
    public boolean resume(long id) {
        synchronized (store) {
            return queue.markWaiting(id);
        }
    }

    /**
     * Starts the task over from byte 0.
     */
    public boolean redownload(long id) {
        synchronized (store) {
            return queue.restart(id);
        }
    }

    public boolean pauseAll() {
        synchronized (store) {
            return queue.pauseAll();
        }
    }

    /**
     * Queues every paused or failed task; true when a download runs afterwards.
     */
    public boolean resumeAll() {
        synchronized (store) {
            for (DownloadTask task : store.getAllTasks()) {
                // Only paused (80) and failed (200) tasks are requeued; completed, active and
                // pending (8) tasks are left as they are.
                if (TaskStatus.isPaused(task.getStatus()) || TaskStatus.isFailed(task.getStatus())) {
                    // The result of markWaiting is ignored, so a task that cannot be requeued does
                    // not stop the loop over the rest.
                    queue.markWaiting(task.getId());
                }
            }
            // startNext runs once, after every task has been marked and still inside the same
            // lock, and its result becomes the return value.
            return queue.startNext();
        }
    }

    /**
     * Whether a download runs or waits in the queue.
     */
    public boolean hasPendingTasks() {
        synchronized (store) {
            return queue.hasActiveTasks() || queue.hasQueuedTasks();
        }
    }

    public void addListener(DownloadTaskListener listener) {
        // The listeners are held by the dispatcher, not by this class.
        dispatcher.addListener(listener);
    }

    public void removeListener(DownloadTaskListener listener) {
        dispatcher.removeListener(listener);
    }

    public void addCallback(ManagerListener listener) {
        dispatcher.addCallback(listener);
    }

    public void removeCallback(ManagerListener listener) {
        dispatcher.removeCallback(listener);
    }
}
