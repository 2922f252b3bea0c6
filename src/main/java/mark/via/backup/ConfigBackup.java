package mark.via.backup;

import android.util.Base64;

import timber.log.Timber;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import mark.via.constants.Constants;
import mark.via.data.DataStore;
import mark.via.model.ConfigValue;

import org.json.JSONObject;

/**
 * Site settings are stored as one JSON object of key to serialized ConfigValue.
 */
public class ConfigBackup implements BackupSection {
    private final DataStore database;

    public ConfigBackup(DataStore database) {
        this.database = database;
    }

    @Override
    public String getKey() {
        return "conf";
    }

    @Override
    public String exportData() {
        try {
            HashMap<String, ConfigValue> map = database.getSiteSettings();
            JSONObject configObj = new JSONObject();
            for (Map.Entry<String, ConfigValue> entry : map.entrySet()) {
                // Entries with a null or empty key are not exported.
                if (entry.getKey() == null || entry.getKey().isEmpty()) {
                    continue;
                }
                configObj.put(entry.getKey(), entry.getValue().serialize());
            }
            String str = configObj.toString().trim();
            byte[] bytes = Base64.encode(str.getBytes(Constants.utf8), Base64.DEFAULT);
            return new String(bytes, Constants.utf8);
        } catch (Exception e) {
            Timber.e(e);
        }
        // Returns null on failure. The helper turns this into "" just as it does for an empty
        // export.
        return null;
    }

    @Override
    public boolean importData(String value) {
        try {
            byte[] bytes = Base64.decode(value, Base64.DEFAULT);
            String content = new String(bytes, Constants.utf8Name);
            JSONObject configObj = new JSONObject(content);
            Iterator<String> keys = configObj.keys();
            HashMap<String, ConfigValue> map = new HashMap<>();
            while (keys.hasNext()) {
                String key = keys.next();
                // Each value is read as a string, whatever its JSON type, before it is parsed.
                map.put(key, ConfigValue.parse(configObj.optString(key)));
            }
            // An empty object still calls importSiteSettings, with an empty map.
            return database.importSiteSettings(map);
        } catch (Exception e) {
            Timber.e(e);
        }
        return false;
    }
}
