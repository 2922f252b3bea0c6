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
     * Returns the rule ids as a JSON array, for example "[1,4]".
     */
    public static String getTabsJson(Context context) {
        DataStore dataStore = AppHolder.getDataStore();
        int[] tabs = dataStore.getRuleIds();
        JSONArray array = new JSONArray();
        for (int t : tabs) {
            array.put(t);
        }
        return array.toString();
    }

    public static void toggleFavoriteItem(Activity activity, String extra) {
        DataStore dataStore = AppHolder.getDataStore();
        AddonItem rule = FileSizeUtil.findAddon(extra);
        // Returns without a dialog when no addon matches extra.
        if (rule == null)
            return;

        int ruleId = rule.getOid();
        // enabled is read once, before the dialog, and the button acts on that value.
        boolean enabled = dataStore.isRuleEnabled(ruleId);
        // The dialog is built on the calling thread. Only show runs on the UI thread.
        activity.runOnUiThread(DialogBuilder.with(activity)
                .setTitle(enabled ? R.string.n9 : R.string.gv)
                .setMessageText(activity.getString(enabled ? R.string.n_ : R.string.gw, rule.getName()))
                    .setPositiveButton(android.R.string.ok, (view, param) -> {
                        int message;
                        if (enabled) {
                            dataStore.deleteRule(ruleId);
                            message = R.string.na;
                        } else {
                            dataStore.updateRule(rule);
                            message = R.string.gx;
                        }
                        ToastUtils.show(activity, message);
                        // Rules are reloaded after either branch so the store reflects the change.
                        dataStore.reloadRules();
                    })
                    .setNegativeButton(android.R.string.cancel, null)::show);
    }

}
