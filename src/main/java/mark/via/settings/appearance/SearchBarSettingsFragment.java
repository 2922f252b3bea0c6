/*
 * Shows AddressBarLayout as four sliders (radius, alpha, border width, border alpha) and an
 * underline switch. onCreate reads the object once, and buildItems turns its fields into rows.
 * onItemChanged picks the setter by row id, not by position, and then saves the whole object
 * through updateAddressBarLayout. No row has a special value, so every slider position is stored
 * exactly as shown.
 */
package mark.via.settings.appearance;

import android.os.Bundle;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import mark.via.gip.R;
import mark.via.settings.appearance.model.option.SettingItem;
import mark.via.settings.appearance.model.option.SeekItem;
import mark.via.settings.appearance.model.option.SwitchItem;
import mark.via.home.model.AddressBarLayout;

/**
 * Edits opacity, dim, border and compact flag of AddressBarLayout; every change is saved at once.
 */
public class SearchBarSettingsFragment extends AbstractSettingsFragment {
    /**
     * The one AddressBarLayout instance edited in place and saved after each recognised change. It
     * is null until onCreate.
     */
    private AddressBarLayout imageAdjustSettings;

    @Override
    protected List<SettingItem> buildItems() {
        List<SettingItem> items = new ArrayList<>();

        // Range 0 to 100 with a percent label, so a value of 35 shows as "35%" and is stored as
        // 35.
        items.add(SettingItem.seekBuilder(1).
                title(getString(R.string.cp)).
                icon(ContextCompat.getDrawable(requireContext(), R.drawable.c9)).
                range(0, 100).
                value(imageAdjustSettings.getRadius()).
                format("%d%%").
                build()
        );

        // Id 2 feeds setAlpha. It uses the same 0 to 100 percent range as the radius row.
        items.add(SettingItem.seekBuilder(2).
                title(getString(R.string.ih)).
                icon(ContextCompat.getDrawable(requireContext(), R.drawable.b5)).
                range(0, 100).
                value(imageAdjustSettings.getAlpha()).
                format("%d%%").
                build()
        );

        // Ids do not follow row order: border width (4) sits above border opacity (3).
        // onItemChanged switches on id, so rows can move without touching it.
        items.add(SettingItem.seekBuilder(4).
                title(getString(R.string.m4)).
                icon(ContextCompat.getDrawable(requireContext(), R.drawable.cn)).
                range(0, 7).
                value(imageAdjustSettings.getBorderWidth()).
                format("%dpx").
                build()
        );

        // Id 3 is placed after id 4. Its value goes to setBorderAlpha.
        items.add(SettingItem.seekBuilder(3).
                title(getString(R.string.m3)).
                icon(ContextCompat.getDrawable(requireContext(), R.drawable.cm)).
                range(0, 100).
                value(imageAdjustSettings.getBorderAlpha()).
                format("%d%%").
                build()
        );

        // The only switch row here. Case 5 casts to SwitchItem, so this id must stay on a switch.
        items.add(SettingItem.switchBuilder(5).
                icon(ContextCompat.getDrawable(requireContext(), R.drawable.b6)).
                checkedText(getString(R.string.kb), getString(R.string.kc)).
                uncheckedText(getString(R.string.kb), getString(R.string.kd)).
                checked(imageAdjustSettings.isUnderline()).
                build()
        );
        return items;
    }

    @Override
    protected void onItemChanged(SettingItem setting, int position) {
        super.onItemChanged(setting, position);

        // Seek values are stored as shown, with no special-value mapping to 0.
        switch (setting.getId()) {
            // Cases 1 to 4 cast to SeekItem and case 5 to SwitchItem. Changing a row's type
            // without changing its case would throw ClassCastException.
            case 1:
                SeekItem seekItem = (SeekItem) setting;
                imageAdjustSettings.setRadius(seekItem.getValue());
                break;
            case 2:
                seekItem = (SeekItem) setting;
                imageAdjustSettings.setAlpha(seekItem.getValue());
                break;
            case 3:
                seekItem = (SeekItem) setting;
                imageAdjustSettings.setBorderAlpha(seekItem.getValue());
                break;
            case 4:
                seekItem = (SeekItem) setting;
                imageAdjustSettings.setBorderWidth(seekItem.getValue());
                break;
            case 5:
                SwitchItem switchItem = (SwitchItem) setting;
                imageAdjustSettings.setUnderline(switchItem.isChecked());
                break;
            default:
                // Unknown ids skip the save.
                return;
        }

        // Save changes
        settingsModel.updateAddressBarLayout(imageAdjustSettings);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first, and only then is settingsModel read here.
        super.onCreate(savedInstanceState);
        // Read in onCreate so buildItems, called from the base onViewCreated, can use it.
        imageAdjustSettings = settingsModel.getAddressBarLayout();
    }
}
