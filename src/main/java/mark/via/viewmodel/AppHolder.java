/*
 * Static shortcuts that fetch BrowserApp's component on every call and forward to its getters.
 * Nothing is cached here, so any of these calls can trigger a lazy object's first build.
 */
package mark.via.viewmodel;

import android.content.Context;

import androidx.lifecycle.ViewModelProvider;

import app.adblock.AdBlocker;
import mark.via.BrowserApp;
import mark.via.backup2.AppConfig;
import mark.via.data.DataStore;

/**
 * Static access to the application's singletons, held by BrowserApp's component.
 */
public final class AppHolder {
    private AppHolder() {
    }

    public static AppConfig getConfig() {
        return BrowserApp.getComponent().getConfig();
    }

    public static DataStore getDataStore() {
        return BrowserApp.getComponent().getDataStore();
    }

    public static Context getContext() {
        return BrowserApp.getComponent().getContext();
    }

    /**
     * Builds the records screen's RecordViewModel (through RecordViewModelFactory) for a
     * ViewModelProvider.
     */
    public static ViewModelProvider.Factory getViewModelFactory() {
        // Each call returns a new factory object from the component.
        return BrowserApp.getComponent().getViewModelFactory();
    }

    public static AdBlocker getAdBlocker() {
        return BrowserApp.getComponent().getAdBlocker();
    }
}
