/*
 * Fetches the shared DownloadManager from BrowserApp's app component on each call, so every caller
 * gets the component's single instance.
 */
package app.common.download;

import android.content.Context;

import mark.via.BrowserApp;

/**
 * Hands out the app's one download manager, which the app component builds.
 */
public final class DownloadManagers {
    private DownloadManagers() {
    }

    public static DownloadManager get(Context context) {
        return BrowserApp.getComponent().getDownloadManager();
    }
}
