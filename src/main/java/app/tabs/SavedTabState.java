/*
 * Wraps a saved tab bundle and reads its URL and title once, at construction. TabManager keeps the
 * bundle as pending state and restores it later.
 */
package app.tabs;

import android.os.Bundle;

public class SavedTabState implements UrlSource {
    private final Bundle bundle;
    private final String url;
    private final String title;

    public SavedTabState(Bundle bundle) {
        this.bundle = bundle;
        url = bundle.getString("URL", null);
        title = bundle.getString("TITLE", null);
    }

    public Bundle getBundle() {
        return bundle;
    }

    @Override
    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }
}
