/*
 * Migration step for version 4: migrate ignores both its arguments and makes one
 * DataChecker.checkAll call with fixed numbers, and getVersion reports 4.
 */
package mark.via.migration;

import android.content.Context;

import app.picker.DataChecker;
import mark.via.backup2.AppConfig;

/**
 * Version 4 step. It makes the same DataChecker call that ScaleMigration ends with.
 */
public class HomepageRefreshMigration implements MigrationStep {
    @Override
    public void migrate(Context context, AppConfig appConfig) {
        DataChecker.getInstance().checkAll(1, 13, 12);
    }

    @Override
    public int getVersion() {
        return 4;
    }
}
