/*
 * Adds and removes favorite entries in the store held by AppHolder, calling
 * DataChecker.getInstance().check(1) after each change.
 */
package mark.via.actions;

import android.content.Context;

import app.picker.DataChecker;

import app.resources.ToastUtils;

import mark.via.data.DataStore;
import mark.via.model.HistoryItem;
import mark.via.gip.R;
import mark.via.viewmodel.AppHolder;

public class FavoriteActions {

    public static void addToFavorites(Context context, String url) {
        DataStore dataStore = AppHolder.getDataStore();
        HistoryItem item = dataStore.findEntry(url);
        // When no entry exists for url, or its url is empty, nothing is inserted and no toast is
        // shown.
        if (item == null || item.isUrlEmpty())
            return;

        // A new HistoryItem is built from the found entry's url and title and inserted into the
        // store.
        dataStore.insertEntry(new HistoryItem(item.getUrl(), item.getTitle()));
        DataChecker.getInstance().check(1);
        ToastUtils.showToast(context, R.string.as);
    }

    public static void deleteFavorite(Context context, String url, Runnable onSuccess) {
        DataStore dataStore = AppHolder.getDataStore();
        // onSuccess is run right after deleteEntry returns. A null callback is skipped.
        dataStore.deleteEntry(url);
        DataChecker.getInstance().check(1);
        if (onSuccess != null) onSuccess.run();
    }

}
