/*
 * Shows and edits the user's custom filter rules. onViewCreated reads the rules file, whose path
 * is set in onCreate, on an IO thread and fills a list that the adapter displays directly. Adding,
 * editing, swiping, the long-press menu and undo all change that shared list on the main thread
 * and tell the adapter the exact rows that changed. Each added or removed rule is also sent to the
 * AdBlocker presenter on a background task. onCreate must run before onViewCreated, because it
 * injects the presenter and sets the file path.
 */
package mark.via.blocklist;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import androidx.core.view.ViewCompat;

import app.adblock.AdBlocker;
import app.popup.UndoBar;
import app.ui.fragment.PlaceholderFragment;
import app.recycler.BaseItemAdapter;
import app.recycler.BaseViewHolder;
import app.recycler.ItemViews;
import app.resources.ToastUtils;

import com.valmeno.support.dialog.DialogBuilder;
import com.valmeno.support.widget.TitleBar;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mark.via.BrowserApp;
import mark.via.util.BackgroundTaskRunner;
import mark.via.util.FileSizeUtil;
import mark.via.util.FileUtils;
import mark.via.util.TitleBarHelper;
import mark.via.gip.R;
import mark.via.viewmodel.Injection;

public class CustomFilterFragment extends PlaceholderFragment {
    /**
     * Package-private so that CustomFilterInjector can assign it. Every call on it runs on a
     * BackgroundTaskRunner task, never on the main thread.
     */
    AdBlocker presenter;
    private BaseItemAdapter<String> adapter;
    private String filePath;
    /**
     * The same list object backs the adapter. Every change to it must be followed by a matching
     * notify call, or the rows shown drift out of step with the data.
     */
    private List<String> rules;

    // Each non-empty line of the text becomes a separate rule.
    private void insertRules(String text, int index) {
        // Only "\n" splits lines. The trim below also strips a trailing "\r", so "a\r\nb" gives
        // the rules "a" and "b".
        String[] lines = text.split("\n");
        int addedCount = 0;
        for (String rawRule : lines) {
            String rule = rawRule.trim();
            if (rule.isEmpty()) {
                continue;
            }
            runAddInBackground(rule);
            // Rules keep their typed order from the insertion point. For the text "x\n\n y " at
            // index 2, "x" goes to 2 and "y" to 3, and then addedCount is 2.
            rules.add(index + addedCount, rule);
            addedCount += 1;
        }
        // A single range notification covers all rules just added. If every line was blank, the
        // count is 0 and no row is added.
        adapter.notifyItemRangeInserted(index, addedCount);
        updateEmptyState();
    }

    private void addRule() {
        // An index of -1 tells showRuleDialog to open an empty dialog for a new rule.
        showRuleDialog(-1);
    }

    private void runAddInBackground(String rule) {
        BackgroundTaskRunner.execute(() -> addRuleToPresenter(rule));
    }

    private void runRemoveInBackground(String rule) {
        BackgroundTaskRunner.execute(() -> removeRuleFromPresenter(rule));
    }

    private void deleteRule(int index) {
        // The rule is taken out of the list before the adapter is notified, so the notified
        // position matches the list.
        String rule = rules.remove(index);
        runRemoveInBackground(rule);
        adapter.notifyItemRemoved(index);
        updateEmptyState();
        // The undo action captures the removed text and its old position. restoreRule puts it back
        // at that index and re-adds it to the presenter.
        new UndoBar(requireActivity(), getString(R.string.rule_removed, rule), getString(R.string.undo), () -> restoreRule(rule, index)).show();
    }

    private void showRuleDialog(int index) {
        boolean adding = index < 0;
        // For an edit, the current text both fills the input and is passed on as oldRule, so the
        // result handler can tell whether anything changed.
        String rule = adding ? "" : rules.get(index);
        DialogBuilder.with(requireContext())
                .setTitle(R.string.custom_rule)
                .addInput(1, rule, R.string.custom_rule, 5)
                .setPositiveButton(android.R.string.ok, (view, result) -> onRuleDialogResult(adding, rule, index, view, result))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void showHelpDialog() {
        DialogBuilder.with(requireContext())
                .setTitle(R.string.help)
                .setMessage(R.string.custom_rules_help)
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton(R.string.learn_more, this::openFilterHelp)
                .show();
    }

    private void addRuleToPresenter(String rule) {
        presenter.addCustomFilter(rule);
    }

    private void removeRuleFromPresenter(String rule) {
        presenter.removeCustomFilter(rule);
    }

    private void restoreRule(String rule, int index) {
        runAddInBackground(rule);
        rules.add(index, rule);
        adapter.notifyItemInserted(index);
        updateEmptyState();
    }

    private void onRuleDialogResult(boolean adding, String oldRule, int index, View view, DialogBuilder.Result dialogData) {
        String[] values = dialogData.values;
        // Only a result with exactly one value, from the single input field, is handled.
        if (values.length != 1) {
            return;
        }
        String newRule = values[0];
        // This check runs before any trimming. Input made only of spaces passes it, but
        // insertRules then adds nothing, so an edit like that just removes the old rule.
        if (newRule == null || newRule.isEmpty()) {
            return;
        }
        if (adding) {
            // New rules always go to the top of the list.
            insertRules(newRule, 0);
            return;
        }
        if (oldRule.equals(newRule)) {
            return;
        }
        // An edit is a remove followed by an insert at the same position. A multi-line edit
        // therefore replaces one rule with several, starting at that row.
        runRemoveInBackground(oldRule);
        rules.remove(index);
        adapter.notifyItemRemoved(index);
        insertRules(newRule, index);
    }

    private void openFilterHelp(View view) {
        // Opens an external help page about filter syntax through FileSizeUtil.openUrl.
        FileSizeUtil.openUrl(requireContext(), "https://help.eyeo.com/en/adblockplus/how-to-write-filters");
    }

    private void showEditDialog(View view, int index) {
        showRuleDialog(index);
    }

    private void onRuleMenuSelected(int index, AdapterView adapterView, View view, int itemIndex, long id) {
        String rule = rules.get(index);
        // The item indexes follow the label order built in onRuleLongClick: 0 is copy and 1 is
        // delete.
        if (itemIndex == 0) {
            ToastUtils.copy(requireContext(), rule, R.string.rule_copied);
        } else if (itemIndex == 1) {
            deleteRule(index);
        }
    }

    private boolean onRuleLongClick(View view, int index) {
        DialogBuilder.with(requireContext())
                .setItems(new String[]{requireContext().getString(R.string.copy), requireContext().getString(R.string.delete)},
                        (adapterView, adapterView1, itemIndex, id) -> onRuleMenuSelected(index, adapterView, adapterView1, itemIndex, id))
                .showAsPopup(view);
        // Returning true consumes the long press, so the row's click listener does not also open
        // the edit dialog.
        return true;
    }

    private void replaceRules(List<String> newRules) {
        // The file's lines are shown in reverse order, so the last line in the file is at the top.
        // New rules are also inserted at index 0, the top.
        Collections.reverse(newRules);
        // The list is cleared and refilled rather than replaced, because the adapter holds this
        // same list object.
        rules.clear();
        rules.addAll(newRules);
        adapter.notifyDataSetChanged();
        setPlaceholderShown(newRules.isEmpty());
    }

    private void onHelpClick(View view) {
        showHelpDialog();
    }

    private void onAddClick(View view) {
        addRule();
    }

    private void updateEmptyState() {
        setPlaceholderShown(rules.isEmpty());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout manager and the animator must be set before the adapter, so that row inserts
        // and removals are animated.
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        rules = new ArrayList<>();
        // The adapter wraps the rules list itself. Each row only sets the rule text into the title
        // view.
        adapter = new BaseItemAdapter<String>(-1, rules) {
            @Override
            protected void bindItem(BaseViewHolder holder, String item, int position) {
                holder.setText2(ItemViews.titleId, item);
            }
        };
        // Swiping a rule towards the start edge deletes it.
        ItemTouchHelper touchHelper =
                new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.START) {
                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder holder, RecyclerView.ViewHolder target) {
                        return false;
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
                        // The position is read when the swipe ends, so it reflects any inserts or
                        // removals made since the row was bound.
                        int idx = holder.getAdapterPosition();
                        deleteRule(idx);
                    }
                });
        touchHelper.attachToRecyclerView(recyclerView);
        adapter.setOnItemClickListener(this::showEditDialog);
        adapter.setOnItemLongClickListener(this::onRuleLongClick);
        recyclerView.setAdapter(adapter);
        // Reads the rules file set in onCreate and hands its lines to replaceRules. AutoDispose ends the
        // subscription with this fragment's lifecycle.
        Single.just(filePath).map(FileUtils::readLines).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this))).subscribe(this::replaceRules, Timber::e);
    }

    @Override
    protected void onConfigureTitleBar(TitleBar titleBar) {
        super.onConfigureTitleBar(titleBar);
        TitleBarHelper.setTitle(titleBar, R.string.custom_rules);
        // The help action has a generated id and no icon. It is shown only by its label text.
        titleBar.addAction(new TitleBar.Action(ViewCompat.generateViewId(), 0, null, getString(R.string.help)), this::onHelpClick);
        titleBar.addAction(TitleBar.Action.create(requireContext(), R.drawable.ic_add, R.string.add), this::onAddClick);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection runs in onCreate, before onViewCreated or any click can reach the presenter.
        Injection.builder().application(BrowserApp.getInstance()).build().injectCustomFilterFragment(this);
        // The rules file is named custom.txt in the filter directory. onViewCreated reads this
        // path.
        filePath = FileUtils.getFilterFile(requireContext(), "custom.txt");
    }
}
