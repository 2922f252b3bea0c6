package mark.via.actions;

import android.app.Activity;
import android.content.Context;

import app.resources.ToastUtils;

import com.valmeno.support.dialog.DialogBuilder;

import mark.via.util.FileSizeUtil;
import mark.via.data.DataStore;
import mark.via.model.AddonItem;
import mark.via.gip.R;
import mark.via.viewmodel.AppHolder;

import org.json.JSONArray;

public class SiteActions {

    /**
     * Returns the installed add-ons' oids as a JSON array, for example "[1,4]".
     */
    public static String getAddonIdsJson(Context context) {
        DataStore dataStore = AppHolder.getDataStore();
        int[] oids = dataStore.getAddonOids();
        JSONArray array = new JSONArray();
        for (int t : oids) {
            array.put(t);
        }
        return array.toString();
    }

    public static void toggleAddon(Activity activity, String info) {
        DataStore dataStore = AppHolder.getDataStore();
        AddonItem rule = FileSizeUtil.findAddon(info);
        // Returns without a dialog when no addon matches info.
        if (rule == null)
            return;

        int ruleId = rule.getOid();
        // installed is read once, before the dialog, and the button acts on that value.
        boolean installed = dataStore.isAddonInstalled(ruleId);
        // The dialog is built on the calling thread. Only show runs on the UI thread.
        activity.runOnUiThread(DialogBuilder.with(activity)
                .setTitle(installed ? R.string.n9 : R.string.gv)
                .setMessageText(activity.getString(installed ? R.string.n_ : R.string.gw, rule.getName()))
                    .setPositiveButton(android.R.string.ok, (view, param) -> {
                        int message;
                        if (installed) {
                            dataStore.deleteAddonByOid(ruleId);
                            message = R.string.na;
                        } else {
                            dataStore.insertAddon(rule);
                            message = R.string.gx;
                        }
                        ToastUtils.show(activity, message);
                        // Add-ons are reloaded after either branch so the store reflects the change.
                        dataStore.reloadAddons();
                    })
                    .setNegativeButton(android.R.string.cancel, null)::show);
    }

}
