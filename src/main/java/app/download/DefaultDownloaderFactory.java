package app.download;

import app.download.core.DownloadComponents;
import app.download.core.DownloadConfig;
import app.download.db.entity.DownloadTask;

public class DefaultDownloaderFactory implements TaskFactory {

    /**
     * Builds a new downloader for this one task from the shared components on each call.
     */
    @Override
    public DownloadJob createTask(DownloadTask task) {
        DownloadComponents components = DownloadConfig.getComponents();
        return new SegmentedDownloader(components.getTaskExecutors(), task, components.getDownloadStore(),
                components.getFileStore(), components.getNetworkMonitor(), components.getProgressListener());
    }
}
