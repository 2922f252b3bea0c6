/*
 * Builds three rows from CustomInfo: a switch for hiding the search part, a switch for blur, and a
 * header that resets the design. onCreate reads customInfo once. Switch changes are written into
 * it and saved at once through setCustomInfo. The header opens a confirmation dialog, and only its
 * OK button calls resetDesign and rebuilds the rows.
 */
package mark.via.settings.appearance;

import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.valmeno.support.dialog.DialogBuilder;

import java.util.ArrayList;
import java.util.List;

import mark.via.gip.R;
import mark.via.home.model.CustomInfo;
import mark.via.settings.appearance.model.option.SettingItem;
import mark.via.settings.appearance.model.option.SwitchItem;

/**
 * The home page's general panel: hide the search part, blur behind the search bar and
 * favourites, and reset the whole design to its defaults.
 */
public class HomeGeneralSettingsFragment extends AbstractSettingsFragment {
    /**
     * The CustomInfo instance changed in place by both switches and saved whole each time.
     */
    private CustomInfo customInfo;

    @Override
    protected List<SettingItem> buildItems() {
        List<SettingItem> items = new ArrayList<>();
        items.add(SettingItem.switchBuilder(1).
                icon(ContextCompat.getDrawable(requireContext(), R.drawable.home_search)).
                checkedText(getString(R.string.home_search), getString(R.string.home_hidden)).
                uncheckedText(getString(R.string.home_search), getString(R.string.home_shown)).
                checked(customInfo.isSearchHidden()).
                build()
        );
        items.add(SettingItem.switchBuilder(2).
                icon(ContextCompat.getDrawable(requireContext(), R.drawable.home_blur)).
                checkedText(getString(R.string.home_blur), getString(R.string.home_on)).
                uncheckedText(getString(R.string.home_blur), getString(R.string.home_off)).
                checked(customInfo.isBlurEnabled()).
                build()
        );
        // The header has no state of its own. A click reaches case 3 and only opens the dialog.
        items.add(SettingItem.headerBuilder(3).
                title(getString(R.string.home_reset)).
                icon(ContextCompat.getDrawable(requireContext(), R.drawable.home_reset)).
                build()
        );
        return items;
    }

    @Override
    protected void onItemChanged(SettingItem item, int position) {
        super.onItemChanged(item, position);
        // The casts assume ids 1 and 2 are switch rows. Giving either id to another row type would
        // throw ClassCastException here.
        switch (item.getId()) {
            case 1:
                customInfo.setSearchHidden(((SwitchItem) item).isChecked());
                settingsModel.setCustomInfo(customInfo);
                break;
            case 2:
                customInfo.setBlurEnabled(((SwitchItem) item).isChecked());
                settingsModel.setCustomInfo(customInfo);
                break;
            case 3:
                // Cancel has a null listener, so it only dismisses the dialog and nothing is
                // reset.
                DialogBuilder.with(requireContext())
                        .setTitle(R.string.home_reset)
                        .setMessage(R.string.home_reset_message)
                        .setPositiveButton(android.R.string.ok, (v, r) -> onResetConfirmed())
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                break;
        }
    }

    /**
     * After the reset, the rows are replaced with fresh ones from buildItems, which reads
     * customInfo.
     */
    private void onResetConfirmed() {
        settingsModel.resetDesign();
        adapter.setItems(buildItems());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be read before buildItems runs, since every switch row reads its checked state from
        // it.
        customInfo = settingsModel.getCustomInfo();
    }
}
