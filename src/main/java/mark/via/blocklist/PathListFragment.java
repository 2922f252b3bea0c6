/*
 * Shows the lines of a file as a list, and tapping a line copies it to the clipboard.
 * onConfigureTitleBar reads the "path" and "title" arguments that buildArguments writes, storing
 * path and setting the bar title. onViewCreated then reads the file off the main thread and hands
 * the lines to showItems, which refills the items list that the adapter wraps. path is only
 * assigned in onConfigureTitleBar, so that method must have run before onViewCreated builds its
 * Single.
 */
package mark.via.blocklist;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.ui.fragment.PlaceholderFragment;
import app.recycler.BaseItemAdapter;
import app.recycler.BaseViewHolder;
import app.recycler.ItemViews;
import app.resources.ToastUtils;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import com.valmeno.support.widget.TitleBar;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;

import mark.via.util.FileUtils;
import mark.via.util.TitleBarHelper;
import mark.via.gip.R;

public class PathListFragment extends PlaceholderFragment {

    private String path;
    private BaseItemAdapter<String> adapter;
    private List<String> items;

    /**
     * A null or empty title is left out of the bundle, so onConfigureTitleBar keeps its default
     * view_rules title.
     */
    public static Bundle buildArguments(String path, @Nullable String title) {
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        if (!TextUtils.isEmpty(title)) {
            bundle.putString("title", title);
        }
        return bundle;
    }

    /**
     * position indexes items directly, which is the same list the adapter binds, so it matches the
     * tapped row.
     */
    private void copyItem(View view, int position) {
        ToastUtils.copy(requireContext(), items.get(position), R.string.rule_copied);
    }

    /**
     * Refills the existing items list in place rather than replacing it, because the adapter was
     * built around that same instance. The placeholder shows only when the file had no lines.
     */
    private void showItems(List lines) {
        items.clear();
        items.addAll(lines);
        adapter.notifyDataSetChanged();
        Timber.d("count: %d", lines.size());
        setPlaceholderShown(lines.isEmpty());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        items = new ArrayList<>();
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        (adapter = new BaseItemAdapter<String>(-1, items) {
            @Override
            protected void bindItem(BaseViewHolder holder, String item, int position) {
                holder.setText2(ItemViews.titleId, item);
            }
        }).setOnItemClickListener(this::copyItem);
        recyclerView.setAdapter(adapter);

        // Single.just throws on a null path. The read runs on the io scheduler, and AutoDispose
        // drops the result once this fragment's lifecycle ends. A read error is only logged, and
        // showItems is not called.
        Single.just(path)
                .map(FileUtils::readLines)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(this::showItems, Timber::e);
    }

    @Override
    protected void onConfigureTitleBar(TitleBar titleBar) {
        super.onConfigureTitleBar(titleBar);
        // Falls back to view_rules when the arguments are missing or hold no title.
        String title = getString(R.string.view_rules);
        Bundle argument = getArguments();
        if (argument != null) {
            if (argument.containsKey("path")) {
                path = argument.getString("path");
            }
            if (argument.containsKey("title")) {
                title = argument.getString("title");
            }
        }

        TitleBarHelper.setTitle(titleBar, title);
    }
}
