/*
 * Records and deletes browsing history and clears stored data, calling
 * DataChecker.getInstance().check(3) after each. History writes run on BackgroundTaskRunner, so
 * callers return before the store is updated.
 */
package mark.via.actions;

import android.content.Context;
import android.text.TextUtils;

import app.picker.DataChecker;

import app.resources.ToastUtils;

import mark.via.util.BackgroundTaskRunner;
import mark.via.util.FileSizeUtil;
import mark.via.data.DataStore;
import mark.via.gip.R;
import mark.via.viewmodel.AppHolder;

public class PageActions {

    public static void addHistory(Context context, String url, String title) {
        // Visits with a missing url or title are not recorded.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(title))
            return;

        // Local files, source views and about: pages are never written to history.
        if (url.startsWith("file://") || url.startsWith("view-source:") || url.startsWith("about:"))
            return;

        // recordVisit runs off the calling thread, and any exception it throws is dropped.
        // check(3) on the following line may therefore run before the visit is stored.
        BackgroundTaskRunner.execute(() -> {
            try {
                DataStore dataStore = AppHolder.getDataStore();
                dataStore.recordVisit(url, title);
            } catch (Exception ignored) {}
        });

        DataChecker.getInstance().check(3);
    }

    public static void confirmClearData(Context context, Runnable onSuccess) {
        // clearData and the callback run only after the user confirms the dialog.
        ToastUtils.showConfirmDialog(context, R.string.m, R.string.dv, (v, p) -> {
            FileSizeUtil.clearData(context);
            DataChecker.getInstance().check(3);
            if (onSuccess != null) onSuccess.run();
        });
    }

    public static void deleteHistory(Context context, String url) {
        if (url == null || url.isEmpty())
            return;

        // As in addHistory, the deletion is asynchronous with errors dropped, and check(3) may
        // run first.
        BackgroundTaskRunner.execute(() -> {
            try {
                DataStore dataStore = AppHolder.getDataStore();
                dataStore.deleteHistoryByUrl(url);
            } catch (Exception ignored) {}
        });

        DataChecker.getInstance().check(3);
    }

}
