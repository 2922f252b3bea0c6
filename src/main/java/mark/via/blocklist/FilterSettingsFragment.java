/*
 * Builds a four-item ad-block settings screen and handles taps by item id. Item 1 toggles ad
 * blocking in the stored web flags and updates its summary. Item 2 toggles the blocker option.
 * Items 3 and 4 open the custom rules and subscription screens. All settings are read from and
 * written to the AppConfig obtained in onCreate. A change to the blocker option reaches the
 * AdBlocker presenter only when the fragment pauses.
 */
package mark.via.blocklist;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.adblock.AdBlocker;
import app.checklist.CheckableItem;
import app.checklist.CheckableItemAdapter;
import app.picker.DataChecker;
import app.ui.fragment.PlaceholderFragment;
import app.resources.Navigator;

import com.valmeno.support.widget.TitleBar;

import java.util.ArrayList;
import java.util.List;

import mark.via.BrowserApp;
import mark.via.tasks.Analytics;
import mark.via.util.BackgroundTaskRunner;
import mark.via.util.FileSizeUtil;
import mark.via.util.TitleBarHelper;
import mark.via.backup2.AppConfig;
import mark.via.backup2.WebFlags;
import mark.via.gip.R;
import mark.via.viewmodel.Injection;

public class FilterSettingsFragment extends PlaceholderFragment implements CheckableItemAdapter.OnItemClickListener {
    private CheckableItemAdapter adapter;
    AdBlocker presenter;
    /**
     * Only a tap on item 2 sets this, and nothing resets it. Once set, every later pause of this
     * instance pushes the option to the presenter again.
     */
    private boolean pendingRefresh = false;
    private AppConfig config;

    @Override
    public void onPause() {
        if (pendingRefresh) {
            // The background task reads the config value when it runs, not when the item was
            // tapped.
            BackgroundTaskRunner.execute(this::syncPresenter);
        }
        super.onPause();
    }

    private void syncPresenter() {
        presenter.setEnabled(config.isBlockerOptionEnabled());
    }

    @Override
    public void onItemClick(View view, CheckableItem item, int position) {
        switch (item.getId()) {
            case 1:
                Analytics.getInstance().logEvent("adblock");
                // The web flags are read, changed and written back as a whole, so other flags
                // stored with them keep their values.
                WebFlags flags = config.getWebFlags();
                flags.setAdBlock(item.toggleChecked());
                config.setWebFlags(flags);
                DataChecker.getInstance().check(158);
                // When blocking is on, the subtitle shows the current rule count and the formatted
                // rules size. This is the same wording onViewCreated uses.
                item.setSubtitle(item.isChecked() ?
                        getString(R.string.ad_block_summary, config.getRuleCount(), FileSizeUtil.format(config.getRulesSize())) :
                        getString(R.string.ad_block_disabled_summary));
                break;
            case 2:
                // This only marks the change. The presenter is updated later, in onPause.
                pendingRefresh = true;
                // toggleChecked flips the row, and the value it returns is what gets saved.
                config.setBlockerOptionEnabled(item.toggleChecked());
                break;
            case 3:
                Navigator.open(this, CustomFilterFragment.class);
                // Cases 3 and 4 only navigate, and they return before the row redraw because
                // nothing in the row changed.
                return;
            case 4:
                Navigator.open(this, SubscriptionListFragment.class);
                return;
            default:
                return;
        }
        // Only items 1 and 2 reach this line, after their checked state or subtitle has changed.
        adapter.notifyItemChanged(position);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        List<CheckableItem> items = new ArrayList<>();
        // The initial checked states come from the config. Items 3 and 4 are built without a
        // checked value because they only open other screens.
        boolean enabled = config.getWebFlags().isAdBlock();
        String subtitle = !enabled ? getString(R.string.ad_block_disabled_summary) :
                getString(R.string.ad_block_summary, config.getRuleCount(), FileSizeUtil.format(config.getRulesSize()));
        items.add(new CheckableItem(1, getString(R.string.ad_block), subtitle, enabled));
        items.add(new CheckableItem(2, getString(R.string.ad_block_option), getString(R.string.ad_block_option_summary),
                config.isBlockerOptionEnabled()));
        items.add(new CheckableItem(3, getString(R.string.custom_rules), getString(R.string.custom_rules_summary)));
        items.add(new CheckableItem(4, getString(R.string.subscriptions), getString(R.string.subscriptions_summary)));
        adapter = new CheckableItemAdapter(items);
        adapter.setOnItemClickListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // With no item animator, the notifyItemChanged calls in onItemClick redraw the row without
        // a change animation.
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onConfigureTitleBar(TitleBar titleBar) {
        super.onConfigureTitleBar(titleBar);
        TitleBarHelper.setTitle(titleBar, R.string.ad_block);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Injection.builder().application(BrowserApp.getInstance()).build().injectFilterSettingsFragment(this);
        // The config is set here, so it exists before onViewCreated and any click uses it.
        config = AppConfig.getInstance(requireContext());
    }
}
