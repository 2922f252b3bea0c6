/*
 * Builds logo, address-bar, favourite and custom home-page layout objects from the older skin
 * choice, theme mode and search-hiding preference. It stops as soon as any newer layout key is
 * present. It runs as migration version 2. Radii are written on the 0..127 scale that
 * ScaleMigration later rescales.
 */
package mark.via.migration;

import android.content.Context;

import timber.log.Timber;
import mark.via.backup2.AppConfig;
import mark.via.home.model.AddressBarLayout;
import mark.via.home.model.CustomInfo;
import mark.via.home.model.FavoriteInfo;
import mark.via.home.model.LogoInfo;

public class CustomPrefsMigration implements MigrationStep {
    @Override
    public void migrate(Context context, AppConfig appConfig) {
        Timber.d("migare custom preferences");

        // A single present key is enough to skip everything, so existing newer layout data is
        // never overwritten.
        boolean hasNew = appConfig.hasKey("searchinfo")
                || appConfig.hasKey("logoinfo2")
                || appConfig.hasKey("favinfo")
                || appConfig.hasKey("custominfo");
        if (hasNew) {
            Timber.d("there is the new data, stop migrate");
            return;
        }

        //迁移旧数据

        int choice = appConfig.getInt("homeskinchioce", 0);
        int theme = appConfig.getThemeMode();

        //LogoInfo
        LogoInfo logoInfo = new LogoInfo(193766400);
        // Theme 1 gives a 127 radius and an 80x80 logo. Any other theme gives radius 0, width 0
        // and height 72.
        logoInfo.setRadius(theme == 1 ? 127 : 0);
        logoInfo.setWidth(theme == 1 ? 80 : 0);
        logoInfo.setHeight(theme == 1 ? 80 : 72);
        appConfig.setLogoInfo(logoInfo);

        //AddressBarLayout
        AddressBarLayout bar = new AddressBarLayout(2490468);
        bar.setRadius(choice == 1 ? 30 : 127);
        bar.setUnderline(choice == 2);
        appConfig.setAddressBarLayout(bar);

        //FavoriteInfo
        FavoriteInfo fav = new FavoriteInfo(1638446);
        fav.setWidth(choice == 1 ? 64 : 46);
        fav.setHeight(choice == 1 ? 42 : 0);
        fav.setRadius(choice == 1 ? 30 : 127);
        fav.setColorHidden(choice == 2);
        fav.setImageHidden(choice == 2);
        appConfig.setFavoriteInfo(fav);

        //CustomInfo
        CustomInfo customInfo = new CustomInfo(0);
        customInfo.setSearchHidden(appConfig.getBoolean("hidesearchpart", false));
        appConfig.setCustomInfo(customInfo);

        Timber.d("migrate done, %s, %s, %s, %s", logoInfo, bar, fav, customInfo);
    }

    @Override
    public int getVersion() {
        return 2;
    }
}
