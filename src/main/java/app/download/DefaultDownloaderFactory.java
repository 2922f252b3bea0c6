/*
 * Turns a stored task record into a SegmentedDownloader, wiring in the executors, store, file
 * store, network monitor and progress listener taken from the DownloadConfig singleton.
 */
package app.download;

import app.download.core.DownloadConfig;
import app.download.db.model.DownloadTask;

public class DefaultDownloaderFactory implements TaskFactory {

    @Override
    public app.download.DownloadTask createTask(DownloadTask task) {
        DownloadConfig components = DownloadConfig.getInstance();
        return new SegmentedDownloader(components.getTaskExecutors(), task, components.getDownloadStore(),
                components.getFileStore(), components.getNetworkMonitor(), components.getProgressListener());
    }
}
