/*
 * Step for version 6: migrate has an empty body, so running it touches neither the context nor the
 * config, and only getVersion gives it effect.
 */
package mark.via.migration;

import android.content.Context;

import mark.via.backup2.AppConfig;

/**
 * Version 6 step. Nothing in the code base tells what this step changed, so it only moves the
 * recorded version forward.
 */
public class PreferenceMigration implements MigrationStep {
    @Override
    public void migrate(Context context, AppConfig appConfig) {
    }

    @Override
    public int getVersion() {
        return 6;
    }
}
