/*
 * Builds and restores a whole backup as a map from section key to exported string. buildBackupMap
 * picks the sections, asks each to export, and in restricted mode also URL-encodes every value. A
 * restricted backup leaves out the favorite, key-value and site config sections and asks the rule,
 * settings and addon sections for reduced output. applyBackupJson parses a JSON object, gives each
 * section the value stored under its key, and reports whether at least one section imported.
 */
package mark.via.backup;

import app.adblock.AdBlocker;

import timber.log.Timber;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mark.via.constants.Constants;
import mark.via.data.DataStore;
import mark.via.backup2.AppConfig;

import org.json.JSONObject;

public class BackupHelper {

    public static HashMap<String, String> buildBackupMap(AppConfig settingsStore, DataStore dataStore, AdBlocker adBlocker, boolean restricted) {
        List<BackupSection> sections = new ArrayList<>();
        // The rule type depends on the restricted flag; the numbers are handed to the AdBlocker
        // unchanged.
        sections.add(new AdRuleBackup(adBlocker, restricted ? 30720 : -1));
        sections.add(new BookmarkBackup(dataStore));
        sections.add(new SettingsBackup(settingsStore, restricted));
        sections.add(new OtherBackup(dataStore, restricted));
        if (!restricted) {
            sections.add(new FavoriteBackup(dataStore));
            sections.add(new KvDataBackup(dataStore, settingsStore));
            sections.add(new ConfigBackup(dataStore));
        }
        HashMap<String, String> map = new HashMap<>();
        for (BackupSection section : sections) {
            // Sections without a key get no map entry.
            if (section.getKey() == null) {
                continue;
            }
            String value = section.exportData();
            // Null or empty exports are stored as "", so every keyed section gets an entry.
            // HashMap gives no key order.
            map.put(section.getKey(), encodeValue(value, restricted));
        }
        return map;
    }

    public static boolean applyBackupJson(AppConfig settingsStore, DataStore dataStore, AdBlocker adBlocker, String json) {
        JSONObject root = null;
        try {
            root = new JSONObject(json);
        } catch (Exception e) {
            Timber.e(e);
        }
        if (root == null) {
            return false;
        }

        List<BackupSection> sections = new ArrayList<>();
        // Restoring always uses the full, unrestricted section set, whatever mode produced the
        // backup.
        sections.add(new AdRuleBackup(adBlocker, -1));
        sections.add(new BookmarkBackup(dataStore));
        sections.add(new SettingsBackup(settingsStore, false));
        sections.add(new OtherBackup(dataStore, false));
        sections.add(new FavoriteBackup(dataStore));
        sections.add(new KvDataBackup(dataStore, settingsStore));
        sections.add(new ConfigBackup(dataStore));

        int successCount = 0;
        for (BackupSection section : sections) {
            if (section.getKey() == null) {
                continue;
            }
            // optString yields "" for an absent key, so sections missing from the backup are
            // skipped instead of being imported.
            String value = root.optString(section.getKey());
            if (!value.isEmpty() && section.importData(value)) {
                successCount++;
            }
        }
        // True as soon as any one section imported; failures of the other sections are not
        // reported.
        return successCount > 0;
    }

    /**
     * Null or empty gives "". With encode set, the value is URL-encoded as UTF-8, so Base64 "+"
     * becomes "%2B", "=" becomes "%3D" and a line break "%0A". An encoding error also gives "".
     */
    private static String encodeValue(String value, boolean encode) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        try {
            if (encode) {
                return URLEncoder.encode(value, Constants.utf8Name);
            }
            return value;
        } catch (UnsupportedEncodingException e) {
            Timber.e(e);
        }
        return "";
    }
}
