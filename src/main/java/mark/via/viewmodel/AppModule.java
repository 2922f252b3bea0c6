/*
 * Constructs the objects that AppComponent hands out: the application as context, the AppConfig,
 * and a DataStore whose DAOs share one database helper. It also builds the AdBlocker, fed by a
 * subscriptions file and the server's filter list. The DownloadManager's store, executors and
 * dispatcher are the same instances installed in the global DownloadConfig. The providers are
 * package-private, so only code in this package calls them.
 */
package mark.via.viewmodel;

import android.app.Application;
import android.content.Context;

import app.adblock.AdBlocker;
import app.common.download.DownloadManager;
import app.download.DefaultDownloaderFactory;
import app.download.DownloadQueue;
import app.download.core.DownloadConfig;
import app.download.core.TaskExecutors;
import app.download.db.CachedDownloadStore;
import app.download.db.DownloadStore;
import app.download.db.SqliteDownloadStore;
import app.download.io.FileStore;
import app.download.io.NetworkMonitor;
import app.download.listener.ProgressListener;
import mark.via.addon.store.SqliteAddonDao;
import mark.via.backup2.AppConfig;
import mark.via.bookmark.dao.SqliteBookmarkDao;
import mark.via.conf.ConfDb;
import mark.via.core.storage.history.HistoryDao;
import mark.via.core.storage.tab.FavoritesDao;
import mark.via.data.DataStore;
import mark.via.data.DataStoreImpl;
import mark.via.database.ViaDatabaseHelper;
import mark.via.offline.scan.DirectoryPageScanner;
import mark.via.settings.SettingsDb;
import mark.via.util.FileUtils;

/**
 * Builds the app-wide objects. AppComponent calls each provider once.
 */
public class AppModule {
    private final Application application;

    public AppModule(Application application) {
        this.application = application;
    }

    Context provideContext() {
        // Returns the application itself, which lives as long as the process.
        return application;
    }

    AppConfig provideConfig() {
        return AppConfig.getInstance(application);
    }

    DataStore provideDataStore() {
        // A single helper is shared by every DAO, so they all work on the same database.
        ViaDatabaseHelper h = new ViaDatabaseHelper(application);
        return new DataStoreImpl(new SqliteBookmarkDao(h), new HistoryDao(h), new FavoritesDao(h),
                new SqliteAddonDao(h), new ConfDb(h),
                new DirectoryPageScanner(new String[]{FileUtils.getDirPath(application, "offline")}),
                new SettingsDb(h));
    }

    /**
     * The lists one can subscribe to are refreshed from the add-on server.
     */
    AdBlocker provideAdBlocker() {
        return AdBlocker.create(application, FileUtils.getFilterFile(application, "subscriptions.txt"),
                AppConfig.getServer().getAddonsUrl() + "filters.txt", provideConfig().isBlockerOptionEnabled());
    }

    /**
     * The downloader: tasks and chunks in the "downloader" database, one dispatcher for their
     * events, and the queue that runs up to 3 downloads; the downloader factory reads the same
     * parts through DownloadConfig.
     */
    DownloadManager provideDownloadManager() {
        // The SQLite store is wrapped in CachedDownloadStore, and that one wrapped instance is
        // shared by the dispatcher, the config, the queue and the manager.
        DownloadStore store = new CachedDownloadStore(new SqliteDownloadStore(application));
        ProgressListener dispatcher = new ProgressListener(store);
        TaskExecutors executors = new TaskExecutors();
        // Installed before the queue is built, so the downloader factory can read these parts when
        // downloads start.
        DownloadConfig.install(new DownloadConfig(executors, store, new FileStore(application),
                new NetworkMonitor(application), dispatcher));
        return new DownloadManager(new DownloadQueue(new DefaultDownloaderFactory(), executors, store, dispatcher),
                store, dispatcher);
    }
}
