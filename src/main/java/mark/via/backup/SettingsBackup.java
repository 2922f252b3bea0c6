/*
 * Backs up AppConfig values for the key lists in SettingsKeys under key "settings" as one Base64
 * JSON object, with one loop per value type. Only keys present in the store are exported, and
 * compact mode leaves out string values longer than 4096 characters. Import writes back each
 * listed key whose JSON value is present and not null, using the put of the matching type, and
 * then calls DataChecker.checkAll.
 */
package mark.via.backup;

import android.util.Base64;

import app.picker.DataChecker;

import timber.log.Timber;

import mark.via.constants.Constants;
import mark.via.backup2.AppConfig;
import mark.via.backup2.SettingsKeys;

import org.json.JSONObject;

public class SettingsBackup implements BackupSection {
    private final AppConfig settingsStore;
    private final boolean compact;

    public SettingsBackup(AppConfig settingsStore, boolean compact) {
        this.settingsStore = settingsStore;
        this.compact = compact;
    }

    @Override
    public String getKey() {
        return "settings";
    }

    @Override
    public String exportData() {
        try {
            JSONObject obj = new JSONObject();
            for (String key : SettingsKeys.BOOLEAN_KEYS) {
                // Keys never set in the store are left out, so a restore does not overwrite them
                // on the target with default values.
                if (settingsStore.hasKey(key)) {
                    obj.put(key, settingsStore.getBoolean(key));
                }
            }
            for (String key : SettingsKeys.STRING_KEYS) {
                if (settingsStore.hasKey(key)) {
                    String value = settingsStore.getString(key);
                    // In compact mode a 5000-character string is left out, while one of 4096
                    // characters is kept.
                    if (!compact || value.length() <= 4096) {
                        obj.put(key, settingsStore.getString(key));
                    }
                }
            }
            for (String key : SettingsKeys.INT_KEYS) {
                if (settingsStore.hasKey(key)) {
                    obj.put(key, settingsStore.getInt(key));
                }
            }
            for (String key : SettingsKeys.LONG_KEYS) {
                if (settingsStore.hasKey(key)) {
                    obj.put(key, settingsStore.getLong(key));
                }
            }
            String str = obj.toString().trim();
            byte[] bytes = Base64.encode(str.getBytes(Constants.utf8), Base64.DEFAULT);
            return new String(bytes, Constants.utf8);
        } catch (Exception e) {
            Timber.e(e);
        }
        // On any failure the export is "", which BackupHelper stores as an empty value.
        return "";
    }

    @Override
    public boolean importData(String value) {
        try {
            byte[] bytes = Base64.decode(value, Base64.DEFAULT);
            String str = new String(bytes, Constants.utf8);
            // An empty decoded text returns false before any setting is written.
            if (str.isEmpty()) {
                return false;
            }
            JSONObject obj = new JSONObject(str);
            for (String key : SettingsKeys.BOOLEAN_KEYS) {
                // isNull is true both for an absent key and for a JSON null, so those keys keep
                // their current values.
                if (!obj.isNull(key)) {
                    // The opt getters coerce: a value of the wrong type is written as false, "",
                    // or 0 for the int and long keys.
                    settingsStore.putBoolean(key, obj.optBoolean(key));
                }
            }
            for (String key : SettingsKeys.STRING_KEYS) {
                if (!obj.isNull(key)) {
                    settingsStore.putString(key, obj.optString(key));
                }
            }
            for (String key : SettingsKeys.INT_KEYS) {
                if (!obj.isNull(key)) {
                    settingsStore.putInt(key, obj.optInt(key));
                }
            }
            for (String key : SettingsKeys.LONG_KEYS) {
                // An exception partway through leaves the keys already written in place, and the
                // method returns false.
                if (!obj.isNull(key)) {
                    settingsStore.putLong(key, obj.optLong(key));
                }
            }
            // The restored settings reach the home page and the web views.
            DataChecker.getInstance().checkAll(1, 12, 13, 2, 158);
            return true;
        } catch (Exception e) {
            Timber.e(e);
        }
        return false;
    }
}
