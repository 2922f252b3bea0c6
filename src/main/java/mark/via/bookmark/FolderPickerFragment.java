/*
 * Shows a full-screen list of folder choices and hands the tapped one back to the page that opened
 * it. createContentView builds the list and an adapter over the shared folders list, then loads
 * the folder names from the data store on an io thread. showFolders refills that same list and
 * asks the adapter to redraw it. A tap passes folders.get(position) to pick, which posts the
 * result and pops the back stack, so the caller's listener must already be registered on the
 * parent manager when this page opens.
 */
package mark.via.bookmark;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.recycler.BaseItemAdapter;
import app.recycler.BaseViewHolder;
import app.recycler.ItemViews;
import app.ui.fragment.TitleBarFragment;
import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;
import com.valmeno.support.widget.TitleBar;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import mark.via.gip.R;
import mark.via.util.TitleBarHelper;
import mark.via.viewmodel.AppHolder;
import timber.log.Timber;

/**
 * The page that picks the folder bookmarks move into: the root (no folder) first, then every
 * folder, the open one marked. The pick goes back as "folderResult" {"folder"} on the manager this
 * page is in, and the page closes.
 */
public class FolderPickerFragment extends TitleBarFragment {
    /**
     * Shared by the adapter and showFolders. The adapter reads this list directly, so it is
     * changed in place and never replaced.
     */
    private final List<String> folders = new ArrayList<>();
    private BaseItemAdapter<String> adapter;

    /**
     * The current folder is stored under "folder". createContentView reads it back with "" as the
     * default, and "" is also the root entry, so passing null marks the root row as the open one.
     */
    public static Bundle newArguments(String currentFolder) {
        Bundle args = new Bundle();
        args.putString("folder", currentFolder);
        return args;
    }

    @Override
    protected void onConfigureTitleBar(TitleBar titleBar) {
        super.onConfigureTitleBar(titleBar);
        TitleBarHelper.setTitle(titleBar, R.string.records2_move_to);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // A missing bundle or key falls back to "", which matches the root row added by
        // showFolders.
        String current = getArguments() == null ? "" : getArguments().getString("folder", "");
        RecyclerView list = new RecyclerView(requireContext());
        list.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new BaseItemAdapter<String>(-2, folders) {
            @Override
            protected void bindItem(BaseViewHolder holder, String folder, int position) {
                TextView text = holder.findView(ItemViews.contentId);
                // The root entry is an empty string, so it is shown with a string resource instead
                // of blank text.
                text.setText(folder.isEmpty() ? getString(R.string.ju) : folder);
                TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(text, R.drawable.bn, 0, 0, 0);
                // Only the row equal to the open folder gets the flat colour. For example, opened
                // with "Work", only the "Work" row is coloured, and opened with no folder, only
                // the root row is.
                ViewCompat.setBackground(text, folder.equals(current)
                        ? new ColorDrawable(ContextCompat.getColor(requireContext(), R.color.q))
                        : ContextCompat.getDrawable(requireContext(), R.drawable.p));
            }
        };
        adapter.setOnItemClickListener((view, position) -> pick(folders.get(position)));
        list.setAdapter(adapter);
        // AutoDispose ties the subscription to this fragment's lifecycle, so no list is delivered
        // after it ends. On an error the failure is only logged and the list stays empty, without
        // even the root row.
        Single.fromCallable(() -> AppHolder.getDataStore().getFolderNames())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(this::showFolders, Timber::e);
        return list;
    }

    private void showFolders(List<String> names) {
        folders.clear();
        // Clearing first stops a repeated delivery from duplicating rows. The root is inserted
        // first, so position 0 is always the root and the names follow in the order the data store
        // returns them.
        folders.add("");
        folders.addAll(names);
        adapter.notifyDataSetChanged();
    }

    private void pick(String folder) {
        Bundle result = new Bundle();
        result.putString("folder", folder);
        // The result is set before the pop, so the listener registered on the parent manager
        // receives it as this page closes.
        getParentFragmentManager().setFragmentResult("folderResult", result);
        getParentFragmentManager().popBackStack();
    }
}
