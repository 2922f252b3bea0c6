/*
 * Lists filter subscriptions and lets the user toggle, add, edit, delete and copy them, and update
 * them by downloading their rule files. The list comes from the presenter's stored subscriptions.
 * If the presenter reports that defaults are needed, it is instead parsed from the filter list
 * file for the current language. The adapter displays that same list object. Downloads run on IO
 * threads through downloadAsync, which returns the row index of the updated entry so that the main
 * thread can redraw that row. The loading flag blocks a second bulk update while one is running.
 */
package mark.via.blocklist;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import autodispose2.AutoDispose;
import autodispose2.ObservableSubscribeProxy;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import androidx.core.view.ViewCompat;

import app.adblock.AdBlocker;
import app.adblock.rule.FilterRule;
import app.adblock.util.StringUtils;
import app.core.adblock.util.SubscriptionParser;
import app.browser.util.UrlUtils;
import app.ui.fragment.PlaceholderFragment;
import app.recycler.BaseItemAdapter;
import app.recycler.BaseViewHolder;
import app.resources.Navigator;
import app.resources.ToastUtils;

import com.valmeno.support.dialog.DialogBuilder;
import com.valmeno.support.widget.TitleBar;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mark.via.BrowserApp;
import mark.via.util.BackgroundTaskRunner;
import mark.via.util.FileSizeUtil;
import mark.via.util.FileUtils;
import mark.via.util.LocaleUtils;
import mark.via.util.TitleBarHelper;
import mark.via.gip.R;
import mark.via.viewmodel.Injection;

/**
 * Subscriptions are edited in memory. Changes set dirty and reach the presenter only through
 * saveIfDirty, after an update finishes or in onPause.
 */
public class SubscriptionListFragment extends PlaceholderFragment {
    AdBlocker presenter;
    private BaseItemAdapter<FilterRule> adapter;
    private boolean dirty = false;
    /**
     * This is true from the start of a bulk update in refreshEnabled until onUpdateFinished. It is
     * reset at once if no entry is enabled.
     */
    private boolean loading = false;
    /**
     * This list is shared with the adapter. Changes are made on the main thread and followed by
     * matching notify calls.
     */
    private List<FilterRule> subscriptions;

    /**
     * This runs on an IO thread. If the download to the entry's file succeeds, the entry is passed
     * to StringUtils.update and its row is found by URL. The result is -1 if the download fails or
     * no entry has that URL.
     */
    private Integer downloadAndFindIndex(FilterRule subscription) {
        int index = -1;
        if (StringUtils.download(subscription.getUrl(), subscription.getPath())) {
            StringUtils.update(subscription);
            index = indexOfUrl(subscription.getUrl());
        }
        return index;
    }

    private void onItemClick(View itemView, int position) {
        dirty = true;
        // The toggle only changes the entry in memory and redraws its row. Saving happens later,
        // through saveIfDirty.
        FilterRule subscription = subscriptions.get(position);
        subscription.setEnabled(!subscription.isEnabled());
        adapter.notifyItemChanged(position);
    }

    private boolean onItemLongClick(View itemView, int position) {
        DialogBuilder.with(requireContext())
                .setItems(new String[]{
                                getString(R.string.view_rules),
                                getString(R.string.update),
                                getString(R.string.edit),
                                getString(R.string.copy_url),
                                getString(R.string.delete)},
                        (adapterView, contentView, index, id) ->
                                onMenuItem(position, adapterView, contentView, index, id))
                .showAsPopup(itemView);
        // Consumed, so releasing the long press does not also toggle the row.
        return true;
    }

    private void saveIfDirty() {
        if (!dirty) {
            return;
        }
        // The flag is cleared before the write is scheduled, so a repeated call with no new
        // changes schedules no second write.
        dirty = false;
        // The background write gets a copy taken here, so edits on the UI thread never change the
        // list while it is read.
        List<FilterRule> copy = new ArrayList<>(subscriptions);
        BackgroundTaskRunner.execute(() -> persistSubscriptions(copy));
    }

    private void refreshEnabled() {
        if (loading) {
            return;
        }
        loading = true;
        // Only enabled entries are updated. For example, with three entries of which two are
        // enabled, two downloads start.
        List<FilterRule> list = new ArrayList<>();
        for (FilterRule rule : subscriptions) {
            if (!rule.isEnabled()) {
                continue;
            }
            list.add(rule);
        }
        if (list.size() > 0) {
            ToastUtils.showToast(requireContext(), R.string.updating);
            ((ObservableSubscribeProxy)
                    Observable.fromIterable(list)
                            .flatMap(this::downloadAsync)
                            .filter(index -> index >= 0)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
            ).subscribe((Consumer<Integer>) this::onUpdateIndex, (Consumer<Throwable>) Timber::e, this::onUpdateFinished);
        } else {
            // With nothing to update, there is no toast and the flag is cleared at once, so the
            // update action can be used again.
            loading = false;
        }
    }

    private Observable<Integer> downloadAsync(FilterRule subscription) {
        // A single-entry Observable that runs on IO. refreshEnabled uses it for bulk updates, and
        // the "update" menu item uses it for one entry.
        return Observable.just(subscription)
                .map(this::downloadAndFindIndex)
                .subscribeOn(Schedulers.io());
    }

    private void loadSubscriptions() {
        // This parses the filter list file again on the calling thread, because no scheduler is
        // given. It drops entries already in the list, which List.contains matches by FilterRule
        // equality, and passes the rest to showAddPicker.
        Observable.fromIterable(SubscriptionParser.parse(FileUtils.getFilterListFile(requireContext()), LocaleUtils.currentLanguage(requireContext())))
                .filter(this::isNotAdded)
                .toList()
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(getViewLifecycleOwner())))
                .subscribe(this::showAddPicker, Timber::e);
    }

    private void bindItem(BaseViewHolder holder, FilterRule item, int position) {
        if (holder == null) {
            return;
        }
        ((TextView) holder.findView(R.id.title)).setEllipsize(TextUtils.TruncateAt.MIDDLE);
        holder.setVisible(R.id.summary, true);
        holder.setVisible(R.id.checkbox, true);
        String name = item.getTitle();
        if (name == null || name.isEmpty()) {
            name = item.getUrl();
            int schemeIndex = name.indexOf("://");
            if (schemeIndex >= 0) {
                name = name.substring(schemeIndex + 3);
            }
        }
        holder.setText2(R.id.title, name);
        long fileSize = FileUtils.getFileSize(item.getPath());
        holder.setText2(R.id.summary,
                getString(R.string.subscription_summary,
                        getResources().getQuantityString(R.plurals.rule_count, item.getRuleCount(),
                                item.getRuleCount()),
                        fileSize == 0 ?
                                getString(R.string.not_downloaded) :
                                getString(R.string.file_size, FileSizeUtil.format(fileSize))));
        holder.setChecked2(R.id.checkbox, item.isEnabled());
    }

    private void showSubscriptionDialog(int position, FilterRule item) {
        boolean isNew = position < 0 || item == null;
        String initialUrl = isNew ? "https://" : item.getUrl();
        DialogBuilder.with(requireContext())
                .setTitle(isNew ? R.string.add_subscription : R.string.edit_subscription)
                .addInput(1, initialUrl, R.string.subscription_url, 3)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (view, input) ->
                        onSubscriptionSaved(item, isNew, position, view, input))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private int indexOfUrl(String url) {
        int count = subscriptions.size();
        for (int i = 0; i < count; i++) {
            // The comparison is exact and case-sensitive, and the first match wins. This runs on
            // IO threads, called from downloadAndFindIndex.
            if (url.equals(subscriptions.get(i).getUrl())) {
                return i;
            }
        }
        return -1;
    }

    private void onAddChosen(int choiceCount, List<FilterRule> choices, AdapterView adapterView, View view, int index, long id) {
        // The row at index choiceCount is the "custom subscription" row that showAddPicker adds
        // last. With 3 presets, rows 0 to 2 add a preset and row 3 opens the URL dialog.
        if (index >= choiceCount) {
            showSubscriptionDialog(-1, null);
            return;
        }
        // A chosen preset is added at the end of the list. Its row is inserted and the placeholder
        // is hidden.
        int insertIndex = subscriptions.size();
        subscriptions.add(choices.get(index));
        adapter.notifyItemInserted(insertIndex);
        setPlaceholderShown(false);
        dirty = true;
    }

    private void showAddPicker(List<FilterRule> choices) {
        int size = choices.size();
        // When every preset is already added, the picker is skipped and the URL dialog opens
        // directly.
        if (size == 0) {
            showSubscriptionDialog(-1, null);
            return;
        }
        String[] labels = new String[size + 1];
        for (int i = 0; i < size; i++) {
            labels[i] = choices.get(i).getTitle();
        }
        // One extra label, placed after the presets, leads to a manual URL entry.
        labels[size] = getString(R.string.custom_subscription);
        DialogBuilder.with(requireContext())
                .setTitle(R.string.add_subscription)
                .setItems(labels, (adapterView, view, index, id) ->
                        onAddChosen(size, choices, adapterView, view, index, id))
                .show();
    }

    private boolean isNotAdded(FilterRule sub) {
        return !subscriptions.contains(sub);
    }

    private void onSubscriptionSaved(FilterRule item, boolean isNew, int position, View view, DialogBuilder.Result dialogData) {
        String url = dialogData.values[0];
        if (!UrlUtils.isUrl(url)) {
            ToastUtils.showToast(requireContext(), R.string.invalid_url);
            return;
        }
        FilterRule target = isNew ? new FilterRule() : item;
        if (isNew) {
            // A new entry gets a random file name in the filter directory, so its downloaded file
            // cannot collide with another entry's file. An edited entry keeps its file path.
            String fileName = UUID.randomUUID() + ".txt";
            target.setPath(FileUtils.getFilterFile(requireContext(), fileName));
        }
        String normalized = UrlUtils.fixUrl(url);
        // Duplicates are matched against the normalized URL, ignoring case. The entry being edited
        // is no duplicate of itself.
        for (FilterRule existing : subscriptions) {
            if (existing != item && normalized.equalsIgnoreCase(existing.getUrl())) {
                ToastUtils.showToast(requireContext(), R.string.subscription_exists);
                return;
            }
        }
        // The stored URL is the normalized form, the same form used in the duplicate check above.
        target.setUrl(UrlUtils.fixUrl(url));
        if (isNew) {
            int insertIndex = subscriptions.size();
            subscriptions.add(target);
            adapter.notifyItemInserted(insertIndex);
            setPlaceholderShown(false);
        } else {
            // When editing, target is item, and setUrl has already changed it in place. set stores
            // the same object, and the row is redrawn.
            subscriptions.set(position, item);
            adapter.notifyItemChanged(position);
        }
        dirty = true;
    }

    private void onIndexFound(Integer index) {
        // -1 means the download failed or the entry is no longer in the list, so there is no row
        // to redraw.
        if (index < 0) {
            return;
        }
        // Unlike a bulk update, this path does not call saveIfDirty. The change is saved on the
        // next pause or at the end of the next bulk update.
        dirty = true;
        adapter.notifyItemChanged(index);
    }

    private void onDeleteConfirmed(int position, View view, DialogBuilder.Result dialogData) {
        FilterRule subscription = subscriptions.get(position);
        // The entry's downloaded file is deleted before the entry is removed from the list.
        FileUtils.delete(subscription.getPath());
        dirty = true;
        subscriptions.remove(position);
        adapter.notifyItemRemoved(position);
        setPlaceholderShown(subscriptions.isEmpty());
    }

    private void onMenuItem(int position, AdapterView adapterView, View view, int index, long id) {
        FilterRule subscription = subscriptions.get(position);
        // The index follows the label order in onItemLongClick: view rules, update, edit, copy
        // URL, delete.
        switch (index) {
            case 0:
                Navigator.open(this,
                        PathListFragment.class,
                        PathListFragment.buildArguments(subscription.getPath(),
                                subscription.getTitle()));
                break;
            case 1:
                ToastUtils.showToast(requireContext(), R.string.updating);
                downloadAsync(subscriptions.get(position))
                        .observeOn(AndroidSchedulers.mainThread())
                        .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(getViewLifecycleOwner())))
                        .subscribe(this::onIndexFound, Timber::e);
                break;
            case 2:
                showSubscriptionDialog(position, subscription);
                break;
            case 3:
                ToastUtils.copy(requireContext(), subscription.getUrl(), R.string.url_copied);
                break;
            case 4:
                ToastUtils.showConfirmDialog(requireContext(), R.string.delete, subscription.getUrl(),
                        (v, result) -> onDeleteConfirmed(position, v, result));
                break;
        }
    }

    private void persistSubscriptions(List<FilterRule> list) {
        // This runs on a background task and receives the copy made in saveIfDirty.
        presenter.setSubscriptions(list);
    }

    private void onAddClick(View view) {
        loadSubscriptions();
    }

    private void onRefreshClick(View view) {
        refreshEnabled();
    }

    private void onUpdateIndex(Integer index) {
        // Each successful download in a bulk update marks the list as changed and redraws that
        // entry's row.
        dirty = true;
        adapter.notifyItemChanged(index);
    }

    private void onUpdateFinished() {
        // dirty is checked before saveIfDirty clears it. The toast also appears if earlier edits
        // were still unsaved.
        if (dirty) {
            ToastUtils.showToast(requireContext(), R.string.update_finished);
        }
        saveIfDirty();
        // The flag is cleared only after saving, which allows the next bulk update.
        loading = false;
    }

    @Override
    public void onPause() {
        // Saving before the fragment leaves the screen keeps toggles, additions and edits from
        // being lost.
        saveIfDirty();
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Defaults are parsed from the filter list file for the current language only when the
        // presenter asks for them. Otherwise the stored subscriptions are used.
        subscriptions = presenter.needsDefaultSubscriptions() ?
                SubscriptionParser.parse(FileUtils.getFilterListFile(requireContext()), LocaleUtils.currentLanguage(requireContext())) :
                presenter.getSubscriptions();
        // The adapter uses the same list as subscriptions and passes row binding to the fragment's
        // bindItem.
        adapter = new BaseItemAdapter<FilterRule>(R.layout.item_subscription, subscriptions) {
            @Override
            protected void bindItem(BaseViewHolder holder, FilterRule item, int position) {
                SubscriptionListFragment.this.bindItem(holder, item, position);
            }
        };
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this::onItemClick);
        adapter.setOnItemLongClickListener(this::onItemLongClick);
        setPlaceholderShown(subscriptions.isEmpty());
    }

    @Override
    protected void onConfigureTitleBar(TitleBar titleBar) {
        super.onConfigureTitleBar(titleBar);
        TitleBarHelper.setTitle(titleBar, R.string.subscriptions);
        titleBar.addAction(TitleBar.Action.create(requireContext(), R.drawable.ic_add, R.string.add), this::onAddClick);
        titleBar.addAction(new TitleBar.Action(ViewCompat.generateViewId(), 0, null, getString(R.string.update)), this::onRefreshClick);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection runs here, before onViewCreated reads from the presenter.
        Injection.builder().application(BrowserApp.getInstance()).build().injectSubscriptionListFragment(this);
    }
}
