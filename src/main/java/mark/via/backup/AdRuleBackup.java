/*
 * Backs up ad-blocking rules under key "adrules" as the Base64 of the JSON the AdBlocker exports
 * for one rule type. Restoring decodes that text and hands it back to the AdBlocker, which decides
 * whether the import succeeded.
 */
package mark.via.backup;

import android.text.TextUtils;
import android.util.Base64;

import app.adblock.AdBlocker;

import timber.log.Timber;

import mark.via.constants.Constants;

import org.json.JSONObject;

public class AdRuleBackup implements BackupSection {
    private final AdBlocker ruleStore;
    /**
     * Passed as is to exportSettings. BackupHelper supplies 30720 for a restricted backup and -1
     * otherwise.
     */
    private final int ruleType;

    public AdRuleBackup(AdBlocker ruleStore, int ruleType) {
        this.ruleStore = ruleStore;
        this.ruleType = ruleType;
    }

    @Override
    public String getKey() {
        return "adrules";
    }

    @Override
    public String exportData() {
        if (ruleStore == null) {
            // A null export is written by BackupHelper as an empty value for this key.
            return null;
        }
        JSONObject rules = ruleStore.exportSettings(ruleType);
        // No rules to export is treated the same as no store.
        if (rules.length() <= 0) {
            return null;
        }
        String str = rules.toString().trim();
        byte[] bytes = Base64.encode(str.getBytes(Constants.utf8), Base64.DEFAULT);
        return new String(bytes, Constants.utf8);
    }

    @Override
    public boolean importData(String value) {
        try {
            byte[] bytes = Base64.decode(value, Base64.DEFAULT);
            String rules = new String(bytes, Constants.utf8);
            // A null store, bad Base64 or a failing importer all end in false: exceptions are
            // caught and logged below.
            if (!TextUtils.isEmpty(rules) && ruleStore.importSettings(rules)) {
                return true;
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return false;
    }
}
