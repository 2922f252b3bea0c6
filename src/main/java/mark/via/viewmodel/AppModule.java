package mark.via.viewmodel;

import android.app.Application;
import android.content.Context;

import app.adblock.AdBlocker;
import mark.via.addon.store.SqliteAddonDao;
import mark.via.backup2.AppConfig;
import mark.via.bookmark.dao.SqliteBookmarkDao;
import mark.via.conf.ConfDb;
import mark.via.core.storage.history.HistoryDao;
import mark.via.core.storage.tab.TabDao;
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
        return application;
    }

    AppConfig provideConfig() {
        return AppConfig.getInstance(application);
    }

    DataStore provideDataStore() {
        ViaDatabaseHelper h = new ViaDatabaseHelper(application);
        return new DataStoreImpl(new SqliteBookmarkDao(h), new HistoryDao(h), new TabDao(h),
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
}
