/*
 * Refreshes the file of available subscriptions from a fixed URL by handing the download to
 * StringUtils.download on a new background thread.
 */
package app.adblock.rule.engine.update;

import android.text.TextUtils;

import app.adblock.util.StringUtils;

/**
 * Where the file of available subscriptions (SubscriptionParser's input) is refreshed from.
 */
public class SubscriptionSource {
    private final String updateUrl;

    public SubscriptionSource(String updateUrl) {
        this.updateUrl = updateUrl;
    }

    /**
     * Downloads the file again on a thread of its own; a failed download keeps the old file.
     */
    public void refresh(String listFile) {
        // A null or empty URL makes refresh do nothing.
        if (!TextUtils.isEmpty(updateUrl)) {
            Thread thread = new Thread(() -> StringUtils.download(updateUrl, listFile), "filter-lists");
            // As a daemon thread it does not keep the process alive, and refresh returns before
            // the download finishes.
            thread.setDaemon(true);
            thread.start();
        }
    }
}
