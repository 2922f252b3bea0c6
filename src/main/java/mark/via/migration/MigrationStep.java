/*
 * One upgrade step: getVersion orders it and migrate applies it.
 */
package mark.via.migration;

import android.content.Context;

import mark.via.backup2.AppConfig;

public interface MigrationStep {
    int getVersion();
    void migrate(Context ctx, AppConfig config);
}
