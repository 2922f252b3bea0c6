/*
 * Callback reporting how many bytes of a running task have arrived so far, out of its total.
 */
package app.common.download.listener;

import app.download.db.model.DownloadTask;

/**
 * Hears a running task's progress, on the main thread: the bytes downloaded so far and the total
 * (-1 unknown).
 */
public interface ManagerListener {
    void onTaskProgress(DownloadTask task, long downloaded, long total);
}
