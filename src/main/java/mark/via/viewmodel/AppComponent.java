package mark.via.viewmodel;

import android.content.Context;

import mark.via.backup2.AppConfig;
import mark.via.data.DataStore;

/**
 * Holds the app-wide singletons. The data store is built on first use, so the database opens only
 * when something needs it.
 */
public class AppComponent {
    private final AppModule module;
    private final Context context;
    private final AppConfig config;
    private volatile DataStore dataStore;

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
            synchronized (this) {
                if (dataStore == null) {
                    dataStore = module.provideDataStore();
                }
            }
        }
        return dataStore;
    }
}
