/*
 * Lists the user scripts from the DataStore, with a check box on each row that enables or disables
 * that script. Tapping a row, or the first entry of its long-press menu, opens ScriptEditFragment
 * and waits for its "script_result" to reload just that script. The second menu entry removes the
 * row at once and offers undo before the script is deleted from storage. The title bar adds a help
 * dialog and a menu to create a script or open the online add-on page. Storage work runs on
 * background threads and its results are applied on the main thread. Any change marks the page
 * dirty, so add-ons are reloaded on pause.
 */
package mark.via.scripts;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.ui.fragment.PlaceholderFragment;
import app.recycler.BaseItemAdapter;
import app.recycler.BaseViewHolder;
import app.popup.UndoBar;
import app.resources.Navigator;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import androidx.core.view.ViewCompat;

import com.valmeno.support.dialog.DialogBuilder;
import com.valmeno.support.widget.TitleBar;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;

import mark.via.BrowserApp;
import mark.via.tasks.Analytics;
import mark.via.util.BackgroundTaskRunner;
import mark.via.util.FileSizeUtil;
import mark.via.util.TitleBarHelper;
import mark.via.backup2.AppConfig;
import mark.via.model.AddonItem;
import mark.via.data.DataStore;
import mark.via.gip.R;
import mark.via.viewmodel.ScriptComponent;

/**
 * A page that lists the installed user scripts.
 */
public class ScriptListFragment extends PlaceholderFragment {

    /** global repository to access user script data
     * */
    DataStore repository;

    /**
     * Filled by injection in onCreate, together with repository.
     */
    AppConfig config;
    private BaseItemAdapter<AddonItem> adapter;
    /**
     * This same list object is handed to the adapter, so every change to it is followed by the
     * matching notify call and a placeholder update.
     */
    private List<AddonItem> scripts;
    /**
     * Set when scripts are added, edited, toggled or deleted. Add-ons are reloaded in onPause only
     * when it is set.
     */
    private boolean dirty = false;

    /**
     * Out-of-range positions are ignored. The row leaves the list at once, and the page counts as
     * dirty even if the user later undoes.
     */
    private void confirmDelete(int pos) {
        if (pos < 0 || pos >= scripts.size()) {
            return;
        }
        dirty = true;
        AddonItem item = scripts.get(pos);
        scripts.remove(pos);
        adapter.notifyItemRemoved(pos);
        setPlaceholderShown(scripts.isEmpty());

        // The first callback puts the item back at its old index. The second deletes it from
        // storage on a background task. Until then only the in-memory list has lost it.
        UndoBar undoBar = new UndoBar(requireActivity(),
                getString(R.string.gz, item.getName()),
                getString(R.string.n8),
                () -> restoreScript(pos, item),
                () -> scheduleDelete(item)
        );
        undoBar.show();
    }

    /**
     * Reloads one script by id on an IO thread and merges it into the list on the main thread.
     */
    private void refreshScript(int scriptId) {
        Single.fromCallable(() -> loadScriptAt(scriptId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(this::upsertScript, Timber::e);
    }

    private void openNewScript() {
        openScriptEditor(-1);
    }

    /**
     * The listener is registered before navigating and removed after the first result it gets, so
     * each visit to the editor is handled once. The editor sends its result from onDestroy and
     * includes "id" only after a successful save.
     */
    private void openScriptEditor(int scriptId) {
        // jump to editor
        getParentFragmentManager().setFragmentResultListener("script_result", this,
                (requestKey, result) -> {
                    if (result != null && result.containsKey("id")) {
                        // notify changed
                        refreshScript(result.getInt("id"));
                        dirty = true;
                    }
                    getParentFragmentManager().clearFragmentResultListener("script_result");
                });
        // An id of -1 opens the editor in new-script mode.
        Navigator.open(this, ScriptEditFragment.class, ScriptEditFragment.buildIdArguments(scriptId));
    }

    private void setScripts(List<AddonItem> addonItems) {
        scripts.clear();
        scripts.addAll(addonItems);
        adapter.notifyDataSetChanged();
        setPlaceholderShown(scripts.isEmpty());
    }

    private List<AddonItem> loadAllScripts() {
        return repository.getAddons();
    }

    private void onItemClick(View view, int position) {
        openScriptEditor(scripts.get(position).getId());
    }

    /**
     * Position 0 creates a script. Position 1 logs an "online" event and opens the server's add-on
     * page.
     */
    private void onAddMenuItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
            case 0:
                openNewScript();
                break;
            case 1:
                Analytics.getInstance().logEvent("online");
                FileSizeUtil.openUrl(requireContext(), AppConfig.getServer().getAddonsUrl());
                break;
        }
    }

    /**
     * itemPos is the long-pressed row and position is the chosen menu entry: 0 opens the editor
     * and 1 starts a delete.
     */
    private void onPopupItemSelected(int itemPos, AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) {
            openScriptEditor(scripts.get(itemPos).getId());
        } else if (position == 1) {
            confirmDelete(itemPos);
        }
    }

    private boolean showItemMenu(View view, int position) {
        DialogBuilder.create(view.getContext())
                .setItems(new String[]{getString(R.string.q), getString(R.string.l)},
                        (parent, v, pos, id) -> onPopupItemSelected(position, parent, v, pos, id))
                .showAsPopup(view);
        // Returning true consumes the long press.
        return true;
    }

    /**
     * Puts the row back at its old index and hides the placeholder.
     */
    private void restoreScript(int pos, AddonItem item) {
        scripts.add(pos, item);
        adapter.notifyItemInserted(pos);
        setPlaceholderShown(false);
    }

    private void deleteScript(AddonItem item) {
        repository.deleteAddon(item.getId());
    }

    private void scheduleDelete(AddonItem item) {
        BackgroundTaskRunner.execute(() -> {
            deleteScript(item);
        });
    }

    private AddonItem loadScriptAt(int scriptId) {
        return repository.getAddon(scriptId);
    }

    /**
     * Matches rows by id. An existing row is replaced in place. An unknown id is a new script, so
     * it goes to the top and the list scrolls to it. For example, with ids [7, 3], a refresh of 3
     * replaces index 1, while id 9 gives [9, 7, 3].
     */
    private void upsertScript(AddonItem script) {
        int pos = -1;
        for (int i = 0, size = scripts.size(); i < size; i++) {
            if (scripts.get(i).getId() == script.getId()) {
                pos = i;
                break;
            }
        }
        if (pos >= 0) {
            scripts.set(pos, script);
            adapter.notifyItemChanged(pos);
        } else {
            setPlaceholderShown(false);
            // script added
            scripts.add(0, script);
            adapter.notifyItemInserted(0);
            recyclerView.smoothScrollToPosition(0);
        }
    }

    private void loadScripts() {
        // The code is dropped from every loaded item before it reaches the list, because rows only
        // show the name and the enabled state.
        Single.fromCallable(this::loadAllScripts)
                .doOnSuccess(scripts -> {
                    for (AddonItem item : scripts) {
                        item.setCode(null);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(this::setScripts, Timber::e);
    }

    private void showHelpDialog(View v) {
        DialogBuilder.create(requireContext())
                .setTitle(R.string.g6)
                .setMessage(R.string.l4)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private void showAddMenu(View v) {
        final String[] texts = new String[]{requireContext().getString(R.string.aq), requireContext().getString(R.string.fz)};
        DialogBuilder.create(requireContext())
                .setItems(texts, (parent, view, position, id) -> onAddMenuItemSelected(parent, view, position, id))
                .showAsPopup(v);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        scripts = new ArrayList<>();
        adapter = new BaseItemAdapter<AddonItem>(R.layout.aj, scripts) {
            @Override
            protected void bindItem(BaseViewHolder holder, AddonItem item, int position) {
                holder.setText2(R.id.f7, item.getName());
                CheckBox checkBox = (CheckBox) holder.findView(R.id.at);
                // The old listener is removed first, so setting the state of a recycled box does
                // not fire the listener of its previous item.
                checkBox.setOnCheckedChangeListener(null);
                // A checked box means the script runs: flag bit 0 (read by isDisabled) is clear.
                checkBox.setChecked(!item.isDisabled());
                // A toggle marks the page dirty, updates the item in memory and writes it to
                // storage on a background task.
                checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    dirty = true;
                    item.setDisabled(!isChecked);
                    BackgroundTaskRunner.execute(() -> {
                        repository.updateAddon(item);
                    });
                });
            }
        };
        adapter.setOnItemClickListener((itemView, position) -> onItemClick(itemView, position));
        // The long press opens a popup menu anchored to the pressed row.
        adapter.setOnItemLongClickListener((itemView, position) -> showItemMenu(itemView, position));
        recyclerView.setAdapter(adapter);

        loadScripts();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills repository and config for this fragment.
        ScriptComponent.builder().appComponent(BrowserApp.getComponent()).build().inject(this);
    }

    @Override
    protected void onConfigureTitleBar(TitleBar titleBar) {
        super.onConfigureTitleBar(titleBar);
        TitleBarHelper.setTitle(titleBar, R.string.kx);
        titleBar.addAction(new TitleBar.Action(ViewCompat.generateViewId(), 0, null, getString(R.string.g6)),
                this::showHelpDialog);
        titleBar.addAction(TitleBar.Action.create(requireContext(), R.drawable.b2, R.string.aq),
                this::showAddMenu);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Add-ons are reloaded only if something on this page changed.
        if (dirty) {
            BackgroundTaskRunner.execute(repository::reloadAddons);
        }
    }
}
