/*
 * Lists the domains that have stored site settings and lets the user add, open or delete them. The
 * store is injected in onCreate and read in onViewCreated into domains, which backs the adapter.
 * Opening a row or adding a domain registers a one-shot listener for the "domain" result and
 * navigates to SiteSettingsFragment; when that screen sends its result, onDomainResult inserts or
 * removes the row. Deletions from the long-press menu go straight to the store and the list, and
 * the placeholder shows whenever the list is empty.
 */
package mark.via.settings2;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.browser.util.UrlUtils;
import app.ui.fragment.PlaceholderFragment;
import app.recycler.BaseItemAdapter;
import app.recycler.BaseViewHolder;
import app.recycler.ItemViews;
import app.resources.Navigator;
import app.resources.ResourceUtil;

import com.valmeno.support.dialog.DialogBuilder;
import com.valmeno.support.widget.TitleBar;

import java.util.List;

import mark.via.BrowserApp;
import mark.via.util.TitleBarHelper;
import mark.via.gip.R;
import mark.via.data.DataStore;
import mark.via.viewmodel.ComponentFactory;

public class DomainListFragment extends PlaceholderFragment {

    DataStore repository;

    private BaseItemAdapter<String> adapter;
    /**
     * Passed to the adapter at creation; each edit here is followed by an adapter notify at the
     * same position.
     */
    private List<String> domains;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        domains = repository.getSiteSettingKeys();
        adapter = new BaseItemAdapter<String>(-1, domains) {
            @Override
            protected void bindItem(BaseViewHolder helper, String item, int position) {
                helper.setText2(ItemViews.titleId, item);
            }
        };
        adapter.setOnItemClickListener((v, p) -> onDomainClicked(v, p)); // item click
        adapter.setOnItemLongClickListener((v, p) -> onDomainLongClicked(v, p)); // item long click

        recyclerView.setAdapter(adapter);

        setPlaceholderShown(domains.isEmpty());
    }

    @Override
    protected void onConfigureTitleBar(TitleBar titleBar) {
        super.onConfigureTitleBar(titleBar);

        TitleBarHelper.setTitle(titleBar, R.string.site_settings);
        titleBar.addAction(new TitleBar.Action(0, 0, ContextCompat.getDrawable(requireContext(), R.drawable.b2),
                getString(R.string.z)), v -> onAddClicked(v));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ComponentFactory.builder().appComponent(BrowserApp.getComponent())
                .build().inject(this);
    }

    private void onDomainClicked(View v, int position) {
        openDomainSettings(position, domains.get(position));
    }

    private boolean onDomainLongClicked(View v, int position) {
        showDomainMenu(position, v);
        return true;
    }

    private void onAddClicked(View v) {
        showAddDomainDialog();
    }

    private void openDomainSettings(int oldIndex, String domain) {
        // The lambda captures the row index and the domain, with -1 meaning the domain is not yet
        // listed; the listener is bound to this fragment's lifecycle and is removed in
        // onDomainResult after the first result.
        getParentFragmentManager().setFragmentResultListener("domain", this, (k, s) -> onDomainResult(oldIndex, domain, k, s));

        Navigator.open(this, SiteSettingsFragment.class, SiteSettingsFragment.argsFor(domain));
    }

    private void onDomainResult(int position, String domain, String key, Bundle res) {
        // A bundle without "result" means the settings screen saved nothing, so the list is left
        // as it is.
        if (res.containsKey("result")) {
            // A negative index marks a domain added through the dialog that was not already
            // listed. Only that case with a true result adds a row, at the top, and only a listed
            // domain with a false result loses its row; the two other combinations leave the list
            // alone.
            boolean newDomain = (position < 0);
            boolean data = res.getBoolean("result", true);
            // true: add new domain settings
            // false: remove domain settings

            if (newDomain && data) {
                domains.add(0, domain);
                adapter.notifyItemInserted(0);
                setPlaceholderShown(false);
            } else if (!newDomain && !data) {
                domains.remove(position);
                adapter.notifyItemRemoved(position);
                setPlaceholderShown(domains.isEmpty());
            }
        }

        // Cleared on every result, so the next open registers again with its own index and domain.
        getParentFragmentManager().clearFragmentResultListener("domain");
    }

    private void showDomainMenu(int i, View v) {
        DialogBuilder.with(requireContext())
            .setItems(new String[]{
                getString(R.string.l)
            }, (d, vv, w, e) -> onDeleteClicked(i, d, vv, w, e))
            .showAt(v);
    }

    /**
     * The menu has a single entry, so any pick removes the row index captured at the long press.
     */
    private void onDeleteClicked(int i, AdapterView v, View vv, int w, long e) {
        removeDomain(i);
    }

    private void showAddDomainDialog() {
        DialogBuilder.with(requireContext())
            .setTitle(R.string.z)
            .setCancelable(false)
            .addInput("", "www.google.com", 1)
            .setPositiveButton(android.R.string.ok, (d, r) -> onAddDomainConfirmed(d, r))
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

    private void removeDomain(int i) {
        String domain = domains.get(i);
        repository.removeSiteSetting(domain);
        domains.remove(i);
        adapter.notifyItemRemoved(i);

        setPlaceholderShown(domains.isEmpty());
    }

    private void addDomain(String domain) {
        // Because of indexOf, a domain already in the list opens as that row, so confirming it
        // again adds no duplicate row.
        openDomainSettings(domains.indexOf(domain), domain);
    }

    private void onAddDomainConfirmed(View v, DialogBuilder.Result r) {
        if (ResourceUtil.isShorterThan(r.inputs, 1)) {
            return;
        }
        String text = r.inputs[0].trim();
        // Text containing a scheme separator is cut to its host by UrlUtils.getHost; anything else
        // is used as trimmed.
        addDomain(text.contains("://") ? UrlUtils.getHost(text, false) : text);
    }
}
