package mark.via.migration;

import android.content.Context;

import i.a.a_2;
import mark.via.backup2.AppConfig;
import mark.via.home.info.AddressBarLayout;
import mark.via.home.info.CustomInfo;
import mark.via.home.info.FavoriteInfo;
import mark.via.home.info.LogoInfo;

/**
 * Version 2 step. It builds the home-page info objects from the older single-value preferences.
 */
public class CustomPrefsMigration implements MigrationStep {
    @Override
    public void migrate(Context context, AppConfig appConfig) {
        a_2.a("migare custom preferences");

        // Any of these keys means newer data is already stored. Migrating would overwrite it, so
        // the step stops here.
        boolean hasNew = appConfig.hasKey("searchinfo")
                || appConfig.hasKey("logoinfo2")
                || appConfig.hasKey("favinfo")
                || appConfig.hasKey("custominfo");
        if (hasNew) {
            a_2.a("there is the new data, stop migrate");
            return;
        }

        //迁移旧数据

        int choice = appConfig.getInt("homeskinchioce", 0);
        // Only choice 1 and 2 pick other layouts below. Any other value, including the default 0,
        // takes the last branch of each ternary.
        int theme = appConfig.getThemeMode();

        //CustomInfo
        CustomInfo customInfo = new CustomInfo(193766400);
        // Only theme mode 1 gets the first value of each pair. Every other mode gets the second.
        customInfo.setPrimary(theme == 1 ? 127 : 0);
        customInfo.setSecondary(theme == 1 ? 80 : 0);
        customInfo.setTertiary(theme == 1 ? 80 : 72);
        appConfig.setCustomInfo(customInfo);

        //AddressBarLayout
        AddressBarLayout bar = new AddressBarLayout(2490468);
        bar.setHeight(choice == 1 ? 30 : 127);
        bar.setCompact(choice == 2);
        appConfig.setAddressBarLayout(bar);

        //FavoriteInfo
        FavoriteInfo fav = new FavoriteInfo(1638446);
        fav.setColumns(choice == 1 ? 64 : 46);
        fav.setRowSpacing(choice == 1 ? 42 : 0);
        fav.setSize(choice == 1 ? 30 : 127);
        fav.setShowTitle(choice == 2);
        fav.setShowIcon(choice == 2);
        appConfig.setFavoriteInfo(fav);

        //LogoInfo
        LogoInfo logo = new LogoInfo(0);
        // This is the only old key carried over unchanged. When it is absent, the value is false.
        logo.setHideSearch(appConfig.getBoolean("hidesearchpart", false));
        appConfig.setLogoInfo(logo);

        a_2.a("migrate done, %s, %s, %s, %s", customInfo, bar, fav, logo);
    }

    @Override
    public int getVersion() {
        return 2;
    }
}
