/*
 * Built only through create; importAll hands back a new, empty, mutable map on each call, so the
 * caller may fill or change it freely.
 */
package mark.via.conf;

import android.content.Context;

import java.util.HashMap;

import mark.via.model.ConfigValue;

/**
 * Imports per-site settings kept by older versions, for DataStoreImpl when the conf table is
 * empty. No older store of per-site settings exists in this code base, so there is nothing to read
 * and the import is empty.
 */
public class SiteSettingImporter {
    private final Context context;

    private SiteSettingImporter(Context context) {
        this.context = context;
    }

    public static SiteSettingImporter create(Context context) {
        return new SiteSettingImporter(context);
    }

    public HashMap<String, ConfigValue> importAll() {
        return new HashMap<>();
    }
}
