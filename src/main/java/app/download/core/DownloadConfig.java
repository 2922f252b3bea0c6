/*
 * Bundles the downloader's shared parts (executors, task store, file store, network monitor and
 * progress listener) into one immutable object that is reached through a static instance. install
 * must run before getInstance is relied on, since getInstance returns whatever was last installed
 * and null before any install.
 */
package app.download.core;

import app.download.db.DownloadStore;
import app.download.io.FileStore;
import app.download.io.NetworkMonitor;
import app.download.listener.ProgressListener;

/**
 * The parts every downloader is built from. The app builds one set at start (AppModule) and
 * installs it; the downloader factory reads it for each task.
 */
public class DownloadConfig {

    /**
     * volatile, so an instance installed on one thread is seen by the downloader threads; a later
     * install replaces it for every read that follows.
     */
    private static volatile DownloadConfig instance;

    private final TaskExecutors taskExecutors;
    private final DownloadStore downloadStore;
    private final FileStore fileStore;
    private final NetworkMonitor networkMonitor;
    private final ProgressListener progressListener;

    public DownloadConfig(TaskExecutors taskExecutors, DownloadStore downloadStore, FileStore fileStore,
                          NetworkMonitor networkMonitor, ProgressListener progressListener) {
        this.taskExecutors = taskExecutors;
        this.downloadStore = downloadStore;
        this.fileStore = fileStore;
        this.networkMonitor = networkMonitor;
        this.progressListener = progressListener;
    }

    public static void install(DownloadConfig config) {
        instance = config;
    }

    public static DownloadConfig getInstance() {
        return instance;
    }

    public TaskExecutors getTaskExecutors() {
        return taskExecutors;
    }

    public DownloadStore getDownloadStore() {
        return downloadStore;
    }

    public FileStore getFileStore() {
        return fileStore;
    }

    public NetworkMonitor getNetworkMonitor() {
        return networkMonitor;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }
}
