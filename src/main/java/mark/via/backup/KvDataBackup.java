/*
 * Backs up the records of the DataStore's settings store under key "kvdata" as a Base64 JSON array
 * of SettingsData.toJson objects. On export, the record whose id equals AppConfig's user-agent id
 * is marked with flag 1. On import, a flagged record of type 1 is added on its own so that its new
 * id can become the user-agent id. All other records are saved together through saveAll.
 */
package mark.via.backup;

import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

import mark.via.constants.Constants;
import mark.via.data.DataStore;
import mark.via.settings.SettingsData;
import mark.via.backup2.AppConfig;

import org.json.JSONArray;
import org.json.JSONObject;

public class KvDataBackup implements BackupSection {
    private final DataStore database;
    private final AppConfig appConfig;

    public KvDataBackup(DataStore database, AppConfig appConfig) {
        this.database = database;
        this.appConfig = appConfig;
    }

    @Override
    public String getKey() {
        return "kvdata";
    }

    @Override
    public String exportData() {
        try {
            int selectedId = appConfig.getUserAgentId();
            List<SettingsData> list = database.getSettingsStore().findAll();
            JSONArray array = new JSONArray();
            for (SettingsData item : list) {
                // The flag carries which record was selected, so the selection can be re-linked on
                // import without relying on the old id.
                if (item.getId() == selectedId) {
                    item.setFlag(1);
                }
                array.put(item.toJson());
            }
            String str = array.toString().trim();
            byte[] bytes = Base64.encode(str.getBytes(Constants.utf8), Base64.DEFAULT);
            return new String(bytes, Constants.utf8);
        } catch (Exception e) {
            Timber.e(e);
        }
        return "";
    }

    @Override
    public boolean importData(String value) {
        try {
            byte[] bytes = Base64.decode(value, Base64.DEFAULT);
            String str = new String(bytes, Constants.utf8Name);
            JSONArray array = new JSONArray(str);
            List<SettingsData> list = new ArrayList<>();
            for (int i = 0, n = array.length(); i < n; i++) {
                JSONObject obj = array.getJSONObject(i);
                SettingsData item = SettingsData.fromJson(obj);
                // Entries that fromJson cannot turn into a record are skipped instead of failing
                // the import.
                if (item == null) {
                    continue;
                }
                // The flag is cleared before storing. A flagged record of type 1 is added by
                // itself, and a positive id becomes the user-agent id. For example, if add returns
                // 7 the user-agent id is set to 7 and the record stays out of the saveAll list. If
                // add returns 0 or less, or the type is not 1, the record falls through to the
                // list with flag 0.
                if (item.getFlag() == 1) {
                    item.setFlag(0);
                    if (item.getType() == 1) {
                        int id = database.getSettingsStore().add(item);
                        if (id > 0) {
                            appConfig.setUserAgentId(id);
                            continue;
                        }
                    }
                }
                list.add(item);
            }
            // The result of saveAll decides success. A record already added above stays stored
            // even if saveAll then fails.
            return database.getSettingsStore().saveAll(list);
        } catch (Exception e) {
            Timber.e(e);
        }
        return false;
    }
}
