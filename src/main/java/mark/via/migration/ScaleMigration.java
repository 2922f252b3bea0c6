package mark.via.migration;

import android.content.Context;

import app.picker.DataChecker;
import mark.via.backup2.AppConfig;
import mark.via.home.info.AddressBarLayout;
import mark.via.home.info.CustomInfo;
import mark.via.home.info.FavoriteInfo;

/**
 * Version 5 step. It rescales stored values from 0..127 to 0..100 and truncates. For example, 127
 * becomes 100, and 64 becomes 50 (64/127*100 = 50.39).
 */
public class ScaleMigration implements MigrationStep {
    @Override
    public void migrate(Context context, AppConfig appConfig) {
        // rescale stored values from 0..127 to 0..100
        CustomInfo ci = appConfig.getCustomInfo();
        // Objects still carrying the marker value that CustomPrefsMigration passes to the
        // constructor are skipped, and their values stay on the 0..127 scale.
        if (ci.getMarker() != 193766400) {
            ci.setPrimary((int) (ci.getPrimary() / 127F * 100F));
            appConfig.setCustomInfo(ci);
        }

        AddressBarLayout bl = appConfig.getAddressBarLayout();
        if (bl.getMarker() != 2490468) {
            bl.setHeight((int) (bl.getHeight() / 127F * 100F));
            bl.setSpacing((int) (bl.getSpacing() / 127F * 100F));
            bl.setWidth((int) (bl.getWidth() / 127F * 100F));
            appConfig.setAddressBarLayout(bl);
        }

        FavoriteInfo fi = appConfig.getFavoriteInfo();
        if (fi.getMarker() != 1638446) {
            fi.setSize((int) (fi.getSize() / 127F * 100F));
            appConfig.setFavoriteInfo(fi);
        }

        DataChecker.getInstance().checkAll(1, 13, 12);
    }

    @Override
    public int getVersion() {
        return 5;
    }
}
