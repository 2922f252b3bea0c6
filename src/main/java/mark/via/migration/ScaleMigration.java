/*
 * Rescales stored radius and alpha values from 0..127 to 0..100, then calls DataChecker. It runs
 * as migration version 5. An object whose flags equal the value CustomPrefsMigration passes to its
 * constructor is left as it is.
 */
package mark.via.migration;

import android.content.Context;

import app.picker.DataChecker;
import mark.via.backup2.AppConfig;
import mark.via.home.model.AddressBarLayout;
import mark.via.home.model.LogoInfo;
import mark.via.home.model.FavoriteInfo;

public class ScaleMigration implements MigrationStep {
    @Override
    public void migrate(Context context, AppConfig appConfig) {
        // rescale stored values from 0..127 to 0..100
        LogoInfo logoInfo = appConfig.getLogoInfo();
        if (logoInfo.getFlags() != 193766400) {
            // The cast truncates: 127 becomes 100, and 64 becomes 50 (from 50.39).
            logoInfo.setRadius((int) (logoInfo.getRadius() / 127F * 100F));
            appConfig.setLogoInfo(logoInfo);
        }

        AddressBarLayout bl = appConfig.getAddressBarLayout();
        if (bl.getFlags() != 2490468) {
            // Radius, alpha and border alpha are each rescaled the same way before the layout is
            // saved once.
            bl.setRadius((int) (bl.getRadius() / 127F * 100F));
            bl.setAlpha((int) (bl.getAlpha() / 127F * 100F));
            bl.setBorderAlpha((int) (bl.getBorderAlpha() / 127F * 100F));
            appConfig.setAddressBarLayout(bl);
        }

        FavoriteInfo fi = appConfig.getFavoriteInfo();
        if (fi.getFlags() != 1638446) {
            fi.setRadius((int) (fi.getRadius() / 127F * 100F));
            appConfig.setFavoriteInfo(fi);
        }

        DataChecker.getInstance().checkAll(1, 13, 12);
    }

    @Override
    public int getVersion() {
        return 5;
    }
}
