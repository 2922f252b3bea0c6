/*
 * Callback for a task's status changes, given the task along with its previous and new TaskStatus
 * codes.
 */
package app.common.download.listener;

import app.download.db.model.DownloadTask;

/**
 * Hears a task's status change (see TaskStatus), on the main thread.
 */
public interface DownloadTaskListener {
    void onTaskStateChanged(DownloadTask task, int oldState, int newState);
}
