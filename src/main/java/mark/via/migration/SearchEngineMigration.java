/*
 * Turns the old searchweb index into a search-engine id, using a table chosen by the default
 * locale's country. It runs as migration version 7.
 */
package mark.via.migration;

import android.content.Context;

import java.util.Locale;

import mark.via.backup2.AppConfig;

public class SearchEngineMigration implements MigrationStep {
    @Override
    public void migrate(Context context, AppConfig appConfig) {
        int old = appConfig.getInt("searchweb", -1);
        // No stored index means there is nothing to convert.
        if (old == -1) {
            return; // no need
        }

        String cc = Locale.getDefault().getCountry().toUpperCase(Locale.ROOT);
        int[] szEngines;
        if ("CN".equalsIgnoreCase(cc)) {
            szEngines = new int[]{-999, -2, -1, -3, -4, -5, -6};
        } else if ("RU".equalsIgnoreCase(cc)) {
            szEngines = new int[]{-999, -2, -1, -3, -7, -9, -10};
        } else {
            szEngines = new int[]{-999, -2, -1, -3, -8, -9, -10};
        }

        // An index outside 0..6 leaves the engine id unchanged. Index 2 gives -1 in every table.
        if (old >= 0 && old < szEngines.length) {
            appConfig.setSearchEngineId(szEngines[old]);
        }
    }

    @Override
    public int getVersion() {
        return 7;
    }
}
