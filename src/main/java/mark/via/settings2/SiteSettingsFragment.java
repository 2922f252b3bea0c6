/*
 * Edits the settings of one site as a list of checkable rows and writes the result back when the
 * screen is destroyed. onCreate reads the domain from the arguments and builds a working config
 * from the stored one; onViewCreated builds seven rows from it and starts a background load of the
 * user-agent choices. Row taps change only the working config. On destroy, saveSettings compares
 * it with the store, puts or removes the entry and posts a "domain" result that DomainListFragment
 * reads. The user-agent list and selectedIndex are filled on an io thread and read by the
 * main-thread tap handlers.
 */
package mark.via.settings2;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.checklist.CheckableItem;
import app.checklist.CheckableItemAdapter;
import app.ui.fragment.PlaceholderFragment;
import app.resources.ResourceUtil;
import app.resources.Lifecycles;

import com.valmeno.support.dialog.DialogBuilder;
import com.valmeno.support.widget.TitleBar;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;

import mark.via.BrowserApp;
import mark.via.util.TitleBarHelper;
import mark.via.util.UserAgentUtils;
import mark.via.gip.R;
import mark.via.data.DataStore;
import mark.via.settings.SettingsData;
import mark.via.backup2.SettingsApplier;
import mark.via.model.ConfigValue;
import mark.via.viewmodel.ComponentFactory;

public class SiteSettingsFragment extends PlaceholderFragment implements CheckableItemAdapter.OnItemClickListener {

    DataStore repository;

    // Set off the main thread, once the list is complete; null until then.
    private volatile List<SettingsData> userAgents;
    private String domain;
    private ConfigValue siteConfig;
    private CheckableItemAdapter adapter;
    /**
     * Index into userAgents of the current choice, used as the checked entry of the picker; -1
     * until the load sets it.
     */
    private int selectedIndex = -1;

    @Override
    protected boolean shouldPadContent() {
        // True without arguments and for argsFor, which always passes true; only buildArgs with
        // false turns the padding off.
        return getArguments() == null || getArguments().getBoolean("draggable", true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        List<CheckableItem> items = new ArrayList<>();
        // Row ids match the switch cases in onItemClick. Row 1 is a plain entry whose subtitle
        // holds a placeholder string until the load fills it. Each toggle row starts from the
        // working config, with the matching app-wide SettingsApplier value passed to its getter.
        boolean isSiteEnabled = siteConfig.isEnabled();
        items.add(new CheckableItem(0, getString(R.string.ey, domain), isSiteEnabled));
        items.add(new CheckableItem(1, getString(R.string.au), getString(R.string.da)));
        items.add(new CheckableItem(2, getString(R.string.a5), siteConfig.isDesktopMode(SettingsApplier.desktopModeEnabled)));
        items.add(new CheckableItem(3, getString(R.string.gj), siteConfig.isImagesBlocked(SettingsApplier.networkImagesBlocked)));
        items.add(new CheckableItem(4, getString(R.string.br), siteConfig.isDownloadsAllowed(SettingsApplier.downloadsAllowed)));
        items.add(new CheckableItem(5, getString(R.string.h1), siteConfig.isJavaScriptEnabled(SettingsApplier.javaScriptEnabled)));
        items.add(new CheckableItem(6, getString(R.string.v), siteConfig.isAdBlockEnabled(SettingsApplier.adBlockEnabled)));
        // Row 0 is the site's master switch, so every other row is disabled while it is off.
        for (CheckableItem item : items) {
            if (item.getId() == 0) {
                continue;
            }

            item.setEnabled(isSiteEnabled);
        }

        adapter = new CheckableItemAdapter(items);
        adapter.setOnItemClickListener(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);

        loadUserAgents();
    }

    @Override
    protected void onConfigureTitleBar(TitleBar titleBar) {
        super.onConfigureTitleBar(titleBar);

        TitleBarHelper.setTitle(titleBar, R.string.site_settings);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ComponentFactory.builder().appComponent(BrowserApp.getComponent()).build().inject(this);

        // A missing argument bundle and a missing key both fall back to the same default domain.
        domain = getArguments() != null ? getArguments().getString("domain", "www.google.com") : "www.google.com";

        // 初始化站点配置
        siteConfig = ConfigValue.parse(repository.getSiteSetting(domain).serialize());
        // parse may return null, in which case editing starts from a fresh config.
        if (siteConfig == null) {
            siteConfig = new ConfigValue();
        }
    }

    @Override
    public void onDestroy() {
        // Saving happens before super.onDestroy() runs.
        saveSettings();
        super.onDestroy();
    }

    @Override
    public void onItemClick(View v, CheckableItem item, int position) {
        switch (item.getId()) {
            case 0: {
                // Turning the master switch re-applies the enabled state to every other row before
                // this row is redrawn.
                siteConfig.setEnabled(item.toggleChecked());
                syncItemsSwitch();
                break;
            }

            case 1: {
                // A tap before the agents are loaded opens nothing.
                if (userAgents == null) break;
                // Titles are copied in list order, so the picker index w maps straight back to
                // userAgents in onUserAgentSelected.
                int length = userAgents.size();
                String[] names = new String[length];
                for (int i = 0; i < length; i ++) {
                    names[i] = userAgents.get(i).getTitle();
                }

                DialogBuilder.with(requireContext())
                    .setTitle(R.string.au)
                    .setSingleChoiceItems(names, selectedIndex, (dg, v1, w, e) -> onUserAgentSelected(item, position, dg, v1, w, e))
                    .show();
                break;
            }

            case 2: {
                siteConfig.setDesktopMode(item.toggleChecked());
                break;
            }

            case 3: {
                siteConfig.setImagesBlocked(item.toggleChecked());
                break;
            }

            case 4: {
                siteConfig.setDownloadsAllowed(item.toggleChecked());
                break;
            }

            case 5: {
                siteConfig.setJavaScriptEnabled(item.toggleChecked());
                break;
            }

            case 6: {
                siteConfig.setAdBlockEnabled(item.toggleChecked());
                break;
            }
        }

        adapter.notifyItemChanged(position);
    }

    private void saveSettings() {
        // An empty bundle is still sent when the stored and working configs are equal, which tells
        // the list screen that nothing was saved.
        Bundle data = new Bundle();
        ConfigValue val = repository.getSiteSetting(domain);
        if (!val.equals(siteConfig)) {
            // The "changed" key is set unless both sides are empty, and then only if the enabled
            // flag flipped or the site stays enabled; a change made while the site was and stays
            // disabled sets no flag.
            if (!(val.isEmpty() && siteConfig.isEmpty()) &&
                (val.isEnabled() != siteConfig.isEnabled() || siteConfig.isEnabled())) {
                data.putInt("changed", 0);
            }

            // An emptied config deletes the stored entry and reports false, so the list drops an
            // existing row; any other config is stored and reports true, so a new domain gets a
            // row.
            if (siteConfig.isEmpty()) {
                repository.removeSiteSetting(domain);
                data.putBoolean("result", false);
            } else {
                repository.putSiteSetting(domain, siteConfig);
                data.putBoolean("result", true);
            }
        }
        // Posted to the parent manager whether or not a listener is waiting for "domain".
        getParentFragmentManager().setFragmentResult("domain", data);
    }

    private void syncItemsSwitch() {
        boolean isEnabled = siteConfig.isEnabled();
        int size = adapter.getItemCount();
        for (int i = 0; i < size; i ++) {
            CheckableItem it = adapter.getItem(i);
            if (it != null && it.getId() != 0) {
                it.setEnabled(isEnabled);
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void loadUserAgents() {
        // The loaded summary goes to updateUserAgentItem and errors go to Timber::e. The chain is
        // bound to the view lifecycle.
        Single.fromCallable(this::loadSelectedUserAgent)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .to(Lifecycles.bindTo(getViewLifecycleOwner()))
            .subscribe(this::updateUserAgentItem, Timber::e);
    }

    /**
     * Runs on an io thread. Worked case: with built-in agents of ids A and B plus the appended
     * custom entry, a site id of -1000 first resolves to SettingsApplier.uaMode; if that equals B,
     * selectedIndex becomes 1 and the summary is B's title. An id that matches no entry keeps
     * index 0 and an empty summary.
     */
    private String loadSelectedUserAgent() {
        List<SettingsData> userAgents = UserAgentUtils.getAllUserAgents(requireContext());
        // The custom entry with id -999 is always appended last, which is why -999 maps to the
        // last index here and in onCustomAgentConfirmed.
        userAgents.add(SettingsData.createType1WithContent(-999, getString(R.string.ay), siteConfig.getUserAgent(null)));

        // A site id of -1000 defers to the app-wide SettingsApplier.uaMode before the lookup.
        int ua = siteConfig.getUserAgentId() == -1000 ? SettingsApplier.uaMode : siteConfig.getUserAgentId();
        String userAgent = "";
        selectedIndex = 0;
        Timber.d("load useragent done: %s, %d", userAgents, ua);
        Timber.d("site conf: %s", siteConfig.toString());

        if (ua == -999) {
            selectedIndex = userAgents.size() - 1;
            userAgent = siteConfig.getUserAgent("");
        } else {
            int size = userAgents.size();
            for (int i = 0; i < size; i ++) {
                if (ua == userAgents.get(i).getId()) {
                    userAgent = userAgents.get(i).getTitle();
                    selectedIndex = i;
                    break;
                }
            }
        }
        // Published whole, after selectedIndex, for the taps on the main thread.
        this.userAgents = userAgents;
        return userAgent;
    }

    private void updateUserAgentItem(String ua) {
        // The row is found by its id rather than by a stored position; if no row has id 1, the
        // summary is dropped.
        int position2 = adapter.indexOfId(1);
        if (position2 < 0) {
            return;
        }
        CheckableItem it = adapter.getItem(position2);
        if (it != null) {
            it.setSubtitle(ua);
            adapter.notifyItemChanged(position2);
        }
    }

    private void onUserAgentSelected(CheckableItem item, int position, AdapterView parent, View v, int w, long e) {
        SettingsData selectedUA = userAgents.get(w);
        // Picking the custom entry opens the text dialog and leaves the id and index unchanged
        // until that dialog is confirmed; picking the current id again does nothing.
        if (selectedUA.getId() == -999) {
            showCustomAgentDialog();
            return;
        }
        if (selectedUA.getId() == siteConfig.getUserAgentId()) {
            return;
        }
        // Only the id goes into the config; the title becomes the row subtitle, and selectedIndex
        // keeps the picker's check in step for the next time it opens.
        siteConfig.setUserAgentId(selectedUA.getId());
        selectedIndex = w;

        item.setSubtitle(selectedUA.getTitle());
        adapter.notifyItemChanged(position);
    }

    private void showCustomAgentDialog() {
        String ua = siteConfig.getUserAgent("");

        DialogBuilder.with(requireContext())
            .setTitle(R.string.ay)
            .setCancelable(false)
            .addInput(ua, getString(R.string.au), 3)
            .setPositiveButton(android.R.string.ok, (v, r) -> onCustomAgentConfirmed(v, r))
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

    private void onCustomAgentConfirmed(View v, DialogBuilder.Result r) {
        if (ResourceUtil.isShorterThan(r.inputs, 1)) {
            return;
        }
        // Confirming stores the trimmed text and switches the site to the custom id -999, pointing
        // selectedIndex at the appended custom entry.
        siteConfig.setUserAgent(r.inputs[0].trim());
        siteConfig.setUserAgentId(-999);
        selectedIndex = userAgents.size() - 1;

        int position = adapter.indexOfId(1);
        CheckableItem it = adapter.getItem(position);
        if (it != null) {
            it.setSubtitle(siteConfig.getUserAgent(""));
            adapter.notifyItemChanged(position);
        }
    }

    public static Bundle argsFor(String domain) {
        return buildArgs(domain, true);
    }

    /**
     * Both keys are read back in this class: domain in onCreate and draggable in shouldPadContent.
     */
    public static Bundle buildArgs(String domain, boolean draggable) {
        Bundle args = new Bundle();
        args.putString("domain", domain);
        args.putBoolean("draggable", draggable);
        return args;
    }
}
