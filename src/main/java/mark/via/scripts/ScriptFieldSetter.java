/*
 * Writes the package-level repository and config fields of a ScriptListFragment from outside the
 * class, with one static setter per field.
 */
package mark.via.scripts;

import mark.via.backup2.AppConfig;
import mark.via.data.DataStore;

/**
 * Sets the injected fields of {@link ScriptListFragment}.
 */
public final class ScriptFieldSetter {

    public static void setRepository(ScriptListFragment fragment, DataStore repository) {
        fragment.repository = repository;
    }

    public static void setConfig(ScriptListFragment fragment, AppConfig config) {
        fragment.config = config;
    }
}
