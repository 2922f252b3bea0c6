/*
 * Runs the app's once-per-config start work: init compares the current AppConfig with the one it
 * last ran for, by reference, and returns at once on a match. Otherwise the steps run in a fixed
 * order: saved checker flags, migrations, then the version code and launch count, then the remote
 * config tag. The remote fetch runs last and on a background thread, so init returns before the
 * server's values arrive.
 */
package mark.via.viewmodel;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.pm.PackageInfoCompat;

import app.picker.DataChecker;
import mark.via.backup2.AppConfig;
import mark.via.config.CloudConfig;
import mark.via.config.RemoteConfigSource;
import mark.via.migration.Migrator;
import mark.via.util.BackgroundTaskRunner;
import timber.log.Timber;

/**
 * Start work that runs once per process, on the first Shell create: restores the DataChecker
 * flags saved at the last exit, upgrades old settings, records this start (version code and
 * launch count) and loads the remote config.
 */
public final class StartupHelper {
    /**
     * The config the work last ran for; AppConfig.create makes a new one for each application.
     */
    private static AppConfig startedFor;

    private StartupHelper() {
    }

    /**
     * synchronized, so two activities created together cannot both pass the reference check and
     * run the work twice; a new AppConfig object runs it again even if its contents are equal.
     */
    public static synchronized void init(Activity activity) {
        AppConfig config = AppHolder.getConfig();
        if (startedFor == config) {
            return;
        }
        startedFor = config;

        // A null or empty saved string leaves DataChecker as it is.
        String checked = config.getCheckedState();
        if (checked != null && !checked.isEmpty()) {
            DataChecker.getInstance().parseChecked(checked);
        }

        // Runs before this start's version code and count are written, so migrations read the
        // values stored by the previous start.
        Migrator.runMigrations(activity, config);

        try {
            long code = PackageInfoCompat.getLongVersionCode(
                    activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0));
            // The long code is cast to int, keeping only its low 32 bits; if the package lookup
            // fails the stored code stays and the count below still goes up.
            config.setVersionCode((int) code);
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e);
        }
        config.setCount(config.getCount() + 1);

        // The remote config: the install time tags this install for the weighted picks, then the
        // server's values replace the built-in ones once they are in.
        try {
            // firstInstallTime is in milliseconds, and the int cast keeps only its low 32 bits as
            // the tag.
            CloudConfig.getInstance().setTag((int) activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).firstInstallTime);
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e);
        }
        // The URL is read on the calling thread. A null fetch result leaves CloudConfig with its
        // built-in values.
        String configUrl = AppConfig.getServer().getConfigUrl();
        BackgroundTaskRunner.execute(() -> {
            RemoteConfigSource remote = RemoteConfigSource.fetch(configUrl);
            if (remote != null) {
                CloudConfig.getInstance().load(remote);
            }
        });
    }
}
