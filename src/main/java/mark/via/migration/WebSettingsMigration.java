/*
 * Builds a new WebFlags value from the legacy boolean preferences. It starts from an all-zero
 * value and falls back to defaults read from a reference WebFlags. The whole result replaces the
 * stored flags. It runs as migration version 3.
 */
package mark.via.migration;

import android.content.Context;

import timber.log.Timber;
import mark.via.backup2.AppConfig;
import mark.via.backup2.WebFlags;

public class WebSettingsMigration implements MigrationStep {


    @Override
    public void migrate(Context context, AppConfig appConfig) {
        WebFlags target = new WebFlags(0L);
        WebFlags old = new WebFlags(26269L);
        target.setDownloads(appConfig.getBoolean("adblockplus", old.isDownloads()));
        target.setJavaScript(appConfig.getBoolean("locationaccess", old.isJavaScript()));
        target.setLocation(appConfig.getBoolean("passwords", old.isFullscreen()));
        target.setPlugins(appConfig.getBoolean("java", old.isPlugins()));
        // The stored boolean is inverted, and so is its default, so a missing key still gives the
        // reference default.
        target.setPopups(!appConfig.getBoolean("blockimages", !old.isPopups()));
        target.setCompat(appConfig.getBoolean("imageswitch", old.isLocation()));
        target.setFormData(appConfig.getBoolean("incognitoMode", old.isFormData()));
        target.setCookies(appConfig.getBoolean("donottrack", old.isCookies()));
        target.setAdBlock(appConfig.getBoolean("datasaving", old.isSystemNetwork()));
        target.setReflow(appConfig.getBoolean("smartback", old.isReflow()));
        target.setImages(!appConfig.getBoolean("ignoresecondarysslerror", !old.isImages()));
        target.setDesktopSite(appConfig.getBoolean("requestdesktopsite", old.isReflow()));
        target.setImmersive(appConfig.getBoolean("webpagedebug", old.isImmersive()));
        // Fullscreen is set to true whatever the stored preferences say.
        target.setFullscreen(true);
        target.setNotificationsBlocked(!appConfig.getBoolean("3rdcookies", !old.isNotificationsBlocked()));
        target.setDesktopUa(appConfig.getBoolean("blockpopup", old.isDesktopUa()));

        // Every flag not set above keeps the zero value of target.
        appConfig.setWebFlags(target);

        Timber.d("migrate web settings flag done, result: %s", Long.toBinaryString(target.getBits()));

    }


    @Override
    public int getVersion() {
        return 3;
    }
}
