/*
 * Lists the built-in user agents, followed by stored custom ones, and lets the user pick the
 * app-wide agent and add, edit or delete custom entries. onViewCreated fetches the config and the
 * store from AppHolder and fills the adapter; selectedId mirrors the config's user-agent id and
 * drives the checked mark in bindItem. Selecting goes through selectUserAgent, which writes the id
 * to the config, plus the content for custom ids. Adding and editing open UserAgentEditFragment
 * and wait for a one-shot "ua_result", after which the changed entry is reloaded off the main
 * thread and put into the list.
 */
package mark.via.settings2;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.ui.fragment.PlaceholderFragment;
import app.picker.DataChecker;
import app.recycler.BaseItemAdapter;
import app.recycler.BaseViewHolder;
import app.resources.Navigator;
import app.resources.Lifecycles;

import com.valmeno.support.dialog.DialogBuilder;
import com.valmeno.support.widget.TitleBar;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;

import mark.via.util.TitleBarHelper;
import mark.via.util.UserAgentUtils;
import mark.via.gip.R;
import mark.via.data.DataStore;
import mark.via.settings.SettingsData;
import mark.via.backup2.AppConfig;
import mark.via.viewmodel.AppHolder;

public class UserAgentFragment extends PlaceholderFragment {

    private AppConfig prefs;
    private DataStore uaRepository;
    private BaseItemAdapter<SettingsData> adapter;
    /**
     * Holds -999 until loadUserAgents replaces it with the id saved in the config.
     */
    private int selectedId = -999;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adapter = new BaseItemAdapter<SettingsData>(R.layout.ak, new ArrayList<>()) {
            @Override
            protected void bindItem(BaseViewHolder helper, SettingsData item, int position) {
                helper.setChecked2(R.id.as, (item.getId() == selectedId));
                helper.setText2(R.id.as, item.getTitle());
            }
        };
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter.setOnItemClickListener((v, p) -> onUserAgentClicked(v, p));
        adapter.setOnItemLongClickListener((v, p) -> onUserAgentLongClicked(v, p));
        recyclerView.setAdapter(adapter);

        prefs = AppHolder.getConfig();
        uaRepository = AppHolder.getDataStore();
        loadUserAgents();
    }

    @Override
    protected void onConfigureTitleBar(TitleBar titleBar) {
        TitleBarHelper.setTitle(titleBar, R.string.au);
        titleBar.addAction(new TitleBar.Action(1, 1, ContextCompat.getDrawable(requireContext(), R.drawable.b2),
                getString(R.string.z)), v -> onAddUserAgentClicked(v));
    }

    private void onAddUserAgentClicked(View v) {
        openUserAgentEditor(0);
    }

    private void onUserAgentClicked(View v, int position) {
        Timber.d("item click: %d", position);
        // oldPosition is -1 when the selected id matches no row, in which case only the new row is
        // redrawn.
        int oldPosition = findPositionById(selectedId);
        if (oldPosition == position) {
            return;
        }
        SettingsData item = adapter.getItem(position);

        selectUserAgent(item);
        if (oldPosition >= 0) {
            adapter.notifyItemChanged(oldPosition);
        }
        adapter.notifyItemChanged(position);
    }

    private boolean onUserAgentLongClicked(View v, int position) {
        int userAgentId = adapter.getItem(position).getId();
        // Ids of 0 or below get no edit or delete menu. Only the menu consumes the long press.
        if (userAgentId <= 0) {
            return false;
        }

        DialogBuilder.with(requireContext())
            .setItems(new String[]{
                getString(R.string.q),
                getString(R.string.l)
            }, (d, vv, w, e) -> onUserAgentActionSelected(userAgentId, position, d, vv, w, e))
            .showAt(v);
        return true;
    }

    private void onUserAgentActionSelected(int id, int position, AdapterView parent, View v, int w, long e) {
        // Entry 0 opens the editor; the only other entry deletes.
        if (w == 0) {
            openUserAgentEditor(id);
        } else {
            // When the deleted entry is the selected one, the selection and the config move to the
            // first row before the store and the list drop the entry.
            if (id == selectedId) {
                SettingsData item = adapter.getItem(0);
                selectUserAgent(item);
                adapter.notifyItemChanged(0);
            }
            uaRepository.getSettingsStore().deleteById(id);
            adapter.removeItem(position);
        }
    }

    private void selectUserAgent(SettingsData data) {
        selectedId = data.getId();
        prefs.setUserAgentId(selectedId);
        // isCustom decides whether the entry's text content is also copied to the config.
        if (UserAgentUtils.isCustom(selectedId)) {
            prefs.setUserAgent(data.getContent());
        }

        DataChecker dck = DataChecker.getInstance();
        dck.check(158);
    }

    private void loadUserAgents() {
        List<SettingsData> list = UserAgentUtils.getDefaultUserAgents(requireContext());
        selectedId = prefs.getUserAgentId();
        // Built-in entries come first and stored entries of type 1 follow, so rows are located by
        // id through findPositionById rather than by position.
        list.addAll(uaRepository.getSettingsStore().findByType(1));
        adapter.setItems(list);
    }

    private void openUserAgentEditor(int id) {
        // Id 0 opens the editor for a new entry; in either case the listener is removed after its
        // first result.
        getParentFragmentManager().setFragmentResultListener("ua_result", this, (k, v) -> onUserAgentResult(k, v));
        Navigator.open(this, UserAgentEditFragment.class, UserAgentEditFragment.createArguments(id));
    }

    private void onUserAgentResult(String key, Bundle bundle) {
        int id = bundle.getInt("ua_result", 0);
        // Only a positive id triggers a reload; 0, the default for a missing key, leaves the list
        // as it is.
        if (id > 0) {
            updateUserAgent(id);
        }
        getParentFragmentManager().clearFragmentResultListener("ua_result");
    }

    private void updateUserAgent(int id) {
        Timber.d("update user agent: %d", id);

        if (adapter == null) {
            return;
        }

        // The position is taken before the load, so applyUserAgent knows whether the id was
        // already listed: -1 appends the entry and any other value replaces that row.
        final int position = findPositionById(id);

        // Maybe completes without a value when findById returns null, so a missing entry changes
        // nothing; the chain is bound to the view lifecycle.
        Maybe.fromCallable(() -> loadUserAgentById(id))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .to(Lifecycles.bindTo(getViewLifecycleOwner()))
            .subscribe((data) -> applyUserAgent(position, id, data), Timber::e);

    }

    private SettingsData loadUserAgentById(int id) {
        return uaRepository.getSettingsStore().findById(id);
    }

    private void applyUserAgent(int position, int id, SettingsData ua) {
        if (position < 0) {
            adapter.addItem(adapter.getItemCount(), ua);
        } else {
            adapter.setItem(position, ua);
            // A selected entry that was edited is selected again, so the config picks up its new
            // content.
            if (id == selectedId) {
                selectUserAgent(ua);
            }
        }
    }

    /**
     * Scans the adapter in order and returns the first row with the id, or -1 if none matches.
     */
    private int findPositionById(int id) {
        // 寻找UA项的序号
        Timber.d("find id: %d", id);
        for (int i = 0, size = adapter.getItemCount(); i < size; i ++) {
            Timber.d("item id: %d", adapter.getItem(i).getId());
            if (adapter.getItem(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }
}
