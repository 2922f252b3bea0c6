/*
 * Keeps the application's shared objects. The context and config come from the AppModule in the
 * constructor. The data store, ad blocker and download manager are each built by the module on
 * their first get and reused after that. The lazy getters use double-checked locking on this
 * instance, so concurrent first calls still build only one object.
 */
package mark.via.viewmodel;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.adblock.AdBlocker;
import app.common.download.DownloadManager;
import mark.via.backup2.AppConfig;
import mark.via.bookmark2.RecordViewModel;
import mark.via.bookmark2.RecordViewModelFactory;
import mark.via.data.DataStore;

/**
 * Holds the app-wide singletons. The data store is built on first use, so the database opens only
 * when something needs it.
 */
public class AppComponent {
    private final AppModule module;
    private final Context context;
    private final AppConfig config;
    /**
     * volatile, so a thread that skips the lock sees a fully constructed object.
     */
    private volatile DataStore dataStore;
    private volatile AdBlocker adBlocker;
    private volatile DownloadManager downloadManager;

    AppComponent(AppModule module) {
        this.module = module;
        this.context = module.provideContext();
        this.config = module.provideConfig();
    }

    public Context getContext() {
        return context;
    }

    public AppConfig getConfig() {
        return config;
    }

    public DataStore getDataStore() {
        if (dataStore == null) {
            // All three lazy fields share this lock, so building one briefly holds up first calls
            // for the others.
            synchronized (this) {
                if (dataStore == null) {
                    dataStore = module.provideDataStore();
                }
            }
        }
        return dataStore;
    }

    public ViewModelProvider.Factory getViewModelFactory() {
        // The getters are passed as method references rather than as their results.
        RecordViewModelFactory records = RecordViewModelFactory.create(this::getDataStore, this::getConfig);
        return new ViewModelProvider.Factory() {
            @NonNull
            @Override
            public <T extends ViewModel> T create(@NonNull Class<T> type) {
                // Only RecordViewModel is supported; any other ViewModel type throws.
                if (type == RecordViewModel.class) {
                    return type.cast(records.get());
                }
                throw new IllegalArgumentException("No factory for " + type);
            }
        };
    }

    /**
     * The one ad blocker, built on first use; its rules load in the background.
     */
    public AdBlocker getAdBlocker() {
        if (adBlocker == null) {
            synchronized (this) {
                if (adBlocker == null) {
                    adBlocker = module.provideAdBlocker();
                }
            }
        }
        return adBlocker;
    }

    /**
     * The download manager, built on first use (its database opens then).
     */
    public DownloadManager getDownloadManager() {
        if (downloadManager == null) {
            synchronized (this) {
                if (downloadManager == null) {
                    downloadManager = module.provideDownloadManager();
                }
            }
        }
        return downloadManager;
    }
}
