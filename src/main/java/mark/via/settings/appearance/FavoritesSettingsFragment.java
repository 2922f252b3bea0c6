/*
 * Shows FavoriteInfo as five rows: sliders for width, height and radius, and switches for hiding
 * colour and hiding the image. onCreate reads the object once. buildItems turns its fields into
 * rows with ids 1 to 5. onItemChanged maps a changed row back by id to a setter and then writes
 * the whole object through settingsModel.updateFavoriteInfo. The two switch changes also call
 * DataChecker check(13) before that save.
 */
package mark.via.settings.appearance;

import android.os.Bundle;

import androidx.core.content.ContextCompat;

import app.picker.DataChecker;

import java.util.ArrayList;
import java.util.List;

import mark.via.gip.R;
import mark.via.settings.appearance.model.option.SettingItem;
import mark.via.settings.appearance.model.option.SeekItem;
import mark.via.settings.appearance.model.option.SwitchItem;
import mark.via.home.model.FavoriteInfo;

/**
 * Edits the width, height, opacity, border and shadow stored in FavoriteInfo; every change is
 * saved at once.
 */
public class FavoritesSettingsFragment extends AbstractSettingsFragment {
    /**
     * The single FavoriteInfo instance, changed in place and saved whole after each edit. It is
     * null until onCreate has run.
     */
    private FavoriteInfo themeSettings;

    @Override
    protected List<SettingItem> buildItems() {
        List<SettingItem> items = new ArrayList<>();

        // A stored width or height of 0 means the default size. It is shown at 24 with its special
        // label.
        items.add(SettingItem.seekBuilder(1).
                title(getString(R.string.o3)).
                icon(ContextCompat.getDrawable(requireContext(), R.drawable.cu)).
                range(24, 80).
                value(themeSettings.getWidth() == 0 ? 24 : themeSettings.getWidth()).
                specialValue(24, getString(R.string.am)).
                format("%dpx").
                build()
        );

        // Id 2 must stay in step with case 2 in onItemChanged, which writes this row's value to
        // setHeight.
        items.add(SettingItem.seekBuilder(2).
                title(getString(R.string.g5)).
                icon(ContextCompat.getDrawable(requireContext(), R.drawable.a7)).
                range(24, 80).
                value(themeSettings.getHeight() == 0 ? 24 : themeSettings.getHeight()).
                specialValue(24, getString(R.string.am)).
                format("%dpx").
                build()
        );

        // No special value is set here, so the comparison in onItemChanged never maps this row to
        // 0. A slider at 0 stores 0 directly.
        items.add(SettingItem.seekBuilder(3).
                title(getString(R.string.cp)).
                icon(ContextCompat.getDrawable(requireContext(), R.drawable.c9)).
                range(0, 100).
                value(themeSettings.getRadius()).
                format("%d%%").
                build()
        );

        // Switch rows set no title and give their text as a pair for each state. Ids 4 and 5 are
        // the rows whose changes also call DataChecker.
        items.add(SettingItem.switchBuilder(4).
                icon(ContextCompat.getDrawable(requireContext(), R.drawable.bj)).
                checkedText(getString(R.string.fb), getString(R.string.fd)).
                uncheckedText(getString(R.string.fb), getString(R.string.fc)).
                checked(themeSettings.isColorHidden()).
                build()
        );

        items.add(SettingItem.switchBuilder(5).
                icon(ContextCompat.getDrawable(requireContext(), R.drawable.bh)).
                checkedText(getString(R.string.f9), getString(R.string.fa)).
                uncheckedText(getString(R.string.f9), getString(R.string.f_)).
                checked(themeSettings.isImageHidden()).
                build()
        );
        return items;
    }

    @Override
    protected void onItemChanged(SettingItem setting, int position) {
        super.onItemChanged(setting, position);
        // These defaults are read only by cases that do not match the row's type. Ids 1 to 3 use
        // seekValue and ids 4 and 5 use switchValue.
        int seekValue = 0;
        boolean switchValue = false;

        if (setting instanceof SeekItem) {
            SeekItem item = (SeekItem) setting;
            // The special value maps back to 0: the slider at 24 stores 0, and at 40 it stores 40.
            seekValue = item.getValue() == item.getSpecialValue() ? 0 : item.getValue();
        } else if (setting instanceof SwitchItem) {
            SwitchItem item = (SwitchItem) setting;
            switchValue = item.isChecked();
        }

        switch (setting.getId()) {
            case 1:
                themeSettings.setWidth(seekValue);
                break;
            case 2:
                themeSettings.setHeight(seekValue);
                break;
            case 3:
                themeSettings.setRadius(seekValue);
                break;
            // Both switch cases call check(13) before the shared save below. The seek cases do
            // not.
            case 4:
                themeSettings.setColorHidden(switchValue);
                DataChecker.getInstance().check(13);
                break;
            case 5:
                themeSettings.setImageHidden(switchValue);
                DataChecker.getInstance().check(13);
                break;
            default:
                // Unknown ids return here, so nothing is saved.
                return;
        }
        // Writes the whole FavoriteInfo after any known id, even if only one field changed.
        settingsModel.updateFavoriteInfo(themeSettings);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate, ahead of the rows the base class builds in onViewCreated.
        themeSettings = settingsModel.getFavoriteInfo();
    }
}
