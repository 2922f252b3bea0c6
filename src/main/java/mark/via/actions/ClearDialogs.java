/*
 * Offers three ways to change bookmark data in the store held by AppHolder: one deletes at once,
 * and two first show a dialog whose confirm button makes the change. After each change
 * DataChecker.getInstance().check(2) is called. Then the dialog methods run the onSuccess callback
 * if one was passed.
 */
package mark.via.actions;

import android.content.Context;

import app.picker.DataChecker;

import app.resources.ResourceUtil;

import com.valmeno.support.dialog.DialogBuilder;

import mark.via.data.DataStore;
import mark.via.gip.R;
import mark.via.viewmodel.AppHolder;

public class ClearDialogs {

    public static void deleteBookmarksByUrl(Context context, String engine) {
        DataStore dataStore = AppHolder.getDataStore();
        dataStore.deleteBookmarksByUrl(engine);

        DataChecker.getInstance().check(2);
    }

    public static void confirmDeleteFolder(Context context, String engine, Runnable onSuccess) {
        // The change happens only in the positive-button lambda. Cancel passes a null listener, so
        // it deletes nothing and never calls onSuccess.
        DialogBuilder.with(context).setTitle(R.string.hy).setMessage(context.getString(R.string.df, engine)).setPositiveButton(android.R.string.ok, (view, param) -> {
            DataStore dataStore = AppHolder.getDataStore();
            dataStore.deleteBookmarkFolder(engine);
            DataChecker.getInstance().check(2);
            if (onSuccess != null) onSuccess.run();
        }).setNegativeButton(android.R.string.cancel, null).show();
    }

    public static void showRenameFolderDialog(Context context, String engine, Runnable onSuccess) {
        // The single input field starts filled with the current folder name, and its text reaches
        // the lambda as param.inputs[0].
        DialogBuilder.with(context).setTitle(R.string.ml).addInput(0, engine, R.string.g9, 1).setPositiveButton(android.R.string.ok, (view, param) -> {
            // Returns before renaming, and without calling onSuccess, when isShorterThan reports
            // true for the input.
            if (ResourceUtil.isShorterThan(param.inputs, 1)) {
                return;
            }
            DataStore dataStore = AppHolder.getDataStore();
            // The current name identifies the folder, and the typed text becomes its new name.
            dataStore.renameFolder(engine, param.inputs[0]);
            DataChecker.getInstance().check(2);
            if (onSuccess != null) onSuccess.run();
        }).setNegativeButton(android.R.string.cancel, null).show();
    }

}
