/*
 * Runs each upgrade step whose version is above the stored version, in ascending order, then
 * stores the highest version reached. A stored version of 0 records that version without running
 * any step.
 */
package mark.via.migration;

import android.content.Context;

import timber.log.Timber;
import mark.via.backup2.AppConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Migrator {
    public static void runMigrations(Context ctx, AppConfig appConfig) {
        int currentVersion = appConfig.getVersion();
        Timber.d("check migration, current version: %d", currentVersion);

        List<MigrationStep> steps = new ArrayList<>();
        steps.add(new CustomPrefsMigration());
        steps.add(new ScaleMigration());
        steps.add(new HomepageRefreshMigration());
        steps.add(new PreferenceMigration());
        steps.add(new WebSettingsMigration());
        steps.add(new SearchEngineMigration());

        // Sorting puts steps in version order no matter how they were added. For example,
        // ScaleMigration (5) always runs before SearchEngineMigration (7).
        Collections.sort(steps, (a, b) -> a.getVersion() - b.getVersion());

        int maxVersion = currentVersion;
        for (MigrationStep step : steps) {
            // With a stored version of 3, CustomPrefsMigration (2) and WebSettingsMigration (3)
            // are skipped.
            if (currentVersion >= step.getVersion()) {
                continue;
            }
            maxVersion = step.getVersion();
            if (currentVersion != 0) { // version 0 skips the steps and only records the latest version
                step.migrate(ctx, appConfig);
                Timber.d("migrate to version %d", maxVersion);
            }
        }

        // The version is written only when it rose, so a run with nothing to do changes nothing.
        if (maxVersion > currentVersion) {
            appConfig.setVersion(maxVersion);
        }
    }
}
