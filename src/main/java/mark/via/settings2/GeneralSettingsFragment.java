/*
 * Lists eight rows. The language and text-size rows show their current value as a subtitle and are
 * changed in a dialog right here; the other six open other settings screens. onItemClick switches
 * on the row ids set in onViewCreated, so a row that is added or renumbered must be matched in
 * both places. Values are read from and written to the shared AppConfig. After a text-size change
 * only that row is refreshed in place, while a new language rebuilds the whole activity.
 */
package mark.via.settings2;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.adblock.AdBlocker;
import app.checklist.CheckableItem;
import app.checklist.CheckableItemAdapter;
import app.picker.DataChecker;
import app.resources.Navigator;
import app.resources.ResourceUtil;
import app.ui.fragment.PlaceholderFragment;

import com.valmeno.support.dialog.DialogBuilder;
import com.valmeno.support.widget.TitleBar;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import mark.via.BrowserApp;
import mark.via.backup2.AppConfig;
import mark.via.blocklist.FilterSettingsFragment;
import mark.via.gip.R;
import mark.via.util.LocaleUtils;
import mark.via.util.TitleBarHelper;
import mark.via.viewmodel.AppHolder;
import mark.via.viewmodel.SettingsComponent;

/**
 * General settings: the app's language and the pages' text size, and the way to the settings
 * screens the settings menu does not list.
 */
public class GeneralSettingsFragment extends PlaceholderFragment implements CheckableItemAdapter.OnItemClickListener {
    /**
     * Taken when the fragment is constructed, so AppHolder must already hold its config by then.
     */
    private final AppConfig config = AppHolder.getConfig();
    private CheckableItemAdapter adapter;
    /**
     * Package-private so GeneralSettingsBinder, in this package, can set it.
     */
    AdBlocker adBlocker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds the settings component on top of the app-wide one from BrowserApp and injects
        // this fragment during onCreate, before onViewCreated runs.
        SettingsComponent.builder().appComponent(BrowserApp.getComponent()).build().inject(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<CheckableItem> list = new ArrayList<>();
        // The subtitle shows the saved language in readable form, through the same LocaleUtils
        // call the language dialog uses.
        list.add(new CheckableItem(1, getString(R.string.general_language), LocaleUtils.getDisplayName(requireContext(), config.getLanguage())));
        list.add(new CheckableItem(2, getString(R.string.general_text_size), textSizeName()));
        list.add(new CheckableItem(3, getString(R.string.kv)));
        list.add(new CheckableItem(4, getString(R.string.a1)));
        list.add(new CheckableItem(5, getString(R.string.v)));
        list.add(new CheckableItem(6, getString(R.string.site_settings)));
        list.add(new CheckableItem(7, getString(R.string.au)));
        list.add(new CheckableItem(8, getString(R.string.kt)));
        adapter = new CheckableItemAdapter(list);
        adapter.setOnItemClickListener(this);
        // recyclerView comes from PlaceholderFragment; this fragment only gives it a layout
        // manager and an adapter.
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // With no item animator, notifyItemChanged after a text-size choice swaps the subtitle at
        // once instead of cross-fading the row.
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onConfigureTitleBar(TitleBar bar) {
        TitleBarHelper.setTitle(bar, R.string.ku);
    }

    /**
     * The zoom level counts from 1 and the array index from 0, so level 3 reads entry 2 of
     * general_text_sizes.
     */
    private String textSizeName() {
        return ResourceUtil.getStringArrayItem(requireContext(), R.array.general_text_sizes, config.getTextZoomLevel() - 1);
    }

    @Override
    public void onItemClick(View view, CheckableItem item, int position) {
        switch (item.getId()) {
            case 1:
                chooseLanguage();
                break;
            case 2:
                // The dialog preselects the saved level's entry. Picking entry which stores level
                // which + 1 (the first entry stores level 1), then rewrites the row's subtitle and
                // redraws only that position.
                DialogBuilder.with(requireContext()).setTitle(R.string.general_text_size)
                        .setSingleChoiceItems(R.array.general_text_sizes, config.getTextZoomLevel() - 1, (parent, v, which, id) -> {
                            config.setTextZoomLevel(which + 1);
                            DataChecker.getInstance().check(158);
                            item.setSubtitle(textSizeName());
                            adapter.notifyItemChanged(position);
                        }).show();
                break;
            case 3:
                // Each remaining id opens a screen through Navigator; an id with no case does
                // nothing.
                Navigator.open(this, OptionsFragment.class);
                break;
            case 4:
                Navigator.open(this, ThemeAlphaFragment.class);
                break;
            case 5:
                Navigator.open(this, FilterSettingsFragment.class);
                break;
            case 6:
                Navigator.open(this, DomainListFragment.class);
                break;
            case 7:
                Navigator.open(this, UserAgentFragment.class);
                break;
            case 8:
                Navigator.open(this, SyncFragment.class);
                break;
        }
    }

    /**
     * The system's language first, then each supported one in its own words. A new choice
     * rebuilds the activity, whose context takes the language (Shell.attachBaseContext).
     */
    private void chooseLanguage() {
        // The entry at index 0 is added before the sorted tags, so it always heads the dialog, and
        // tags and names stay aligned index for index.
        List<String> tags = new ArrayList<>();
        tags.add("");
        // The TreeSet sorts the supported tags, so the dialog's order does not depend on the map's
        // iteration order.
        tags.addAll(new TreeSet<>(LocaleUtils.getSupportedLanguages().keySet()));
        String[] names = new String[tags.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = LocaleUtils.getDisplayName(requireContext(), tags.get(i));
        }
        DialogBuilder.with(requireContext()).setTitle(R.string.general_language)
                .setSingleChoiceItems(names, Math.max(0, tags.indexOf(config.getLanguage())), (parent, v, which, id) -> {
                    // Choosing the language that is already saved does nothing, so the activity is
                    // not recreated for no change.
                    if (!tags.get(which).equals(config.getLanguage())) {
                        config.setLanguage(tags.get(which));
                        requireActivity().recreate();
                    }
                }).show();
    }
}
