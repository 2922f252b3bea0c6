/*
 * A dialog that browses bookmark folders and lets the user pick one bookmark. onViewCreated builds
 * the list and the sorter, then loadFolder queries the data store for a path off the main thread,
 * and showBookmarks sorts and shows the entries. Tapping a folder reloads the list for that
 * folder's path. Tapping a bookmark stores it in picked and dismisses, and onDismiss publishes it
 * under "result" only if one was picked.
 */
package mark.via.bookmark;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.recycler.BaseItemAdapter;
import app.recycler.BaseViewHolder;
import app.recycler.ItemViews;
import app.recycler.TopLineDecoration;
import app.resources.Dimens;
import app.resources.ResourceUtil;
import app.resources.ViewDefaults;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import com.valmeno.support.widget.ImageTextView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mark.via.base.BaseDialogFragment;
import mark.via.bookmarks.UrlBundles;
import mark.via.bookmarks.UrlItem;
import mark.via.util.AppUtils;
import mark.via.model.HistoryItem;
import mark.via.filelist.FileSorter;
import mark.via.gip.R;
import mark.via.viewmodel.AppHolder;

public class FolderDialogFragment extends BaseDialogFragment {

    private RecyclerView recyclerView;
    private BaseItemAdapter<HistoryItem> adapter;
    private TextView folderTitle;
    private TextView emptyView;
    private FileSorter comparator;
    /**
     * Set only by a bookmark tap. It stays null on cancel, so nothing is published.
     */
    private UrlItem picked;

    private void onItemClick(View view, int position) {
        HistoryItem item = adapter.getItem(position);
        if (item.isFolder()) {
            // A folder URL has a 9-character prefix before its encoded path; the prefix is cut off
            // and the rest decoded. Example: a URL whose text after the prefix is "a%2Fb" loads
            // the folder "a/b".
            String path = Uri.decode(item.getUrl().substring(9));
            loadFolder(path);
        } else {
            picked = new UrlItem(item.getUrl(), 0);
            dismiss();
        }
    }

    private void loadFolder(String path) {
        // An empty path is the root folder, which shows string g as its title.
        folderTitle.setText(path.isEmpty() ? getString(R.string.g) : path);
        FolderDialogFragment self = this;
        // AutoDispose ends the query with the lifecycle from getViewLifecycleOwner(), so showBookmarks is not called
        // after it ends.
        Observable.fromCallable(() -> AppHolder.getDataStore().listFolderEntries(path))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(getViewLifecycleOwner())))
                .subscribe(self::showBookmarks, Timber::e);
    }

    public static FolderDialogFragment newInstance(String path) {
        Bundle args = new Bundle();
        FolderDialogFragment fragment = new FolderDialogFragment();
        args.putString("folder", path);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sorts the given list in place with comparator, which onViewCreated sets before the first
     * load.
     */
    private void showBookmarks(List<HistoryItem> arr) {
        Collections.sort(arr, comparator);
        adapter.setItems(arr);
        boolean empty = arr.isEmpty();
        // Either the list or the empty text is visible, never both.
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each side is capped at 4/5 of the screen's side. Example: 1080 x 1920 px at density 3
        // gives width min(864, 1350) = 864 and height min(1536, 1800) = 1536.
        int width = Math.min(Dimens.getScreenWidth(requireContext()) * 4 / 5, Dimens.dpToPx(requireContext(), 450.0F));
        int height = Math.min(Dimens.getScreenHeight(requireContext()) * 4 / 5, Dimens.dpToPx(requireContext(), 600.0F));
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // Without arguments there is no folder to show, so the dialog closes at once.
        if (args == null) {
            dismiss();
            return;
        }

        // A missing folder argument means the root folder, "".
        String path = args.getString("folder", "");

        folderTitle = view.findViewById(R.id.fk);
        emptyView = view.findViewById(R.id.eu);
        emptyView.setText(AppUtils.getEmptyText());
        recyclerView = view.findViewById(android.R.id.list);
        (adapter = new BaseItemAdapter<HistoryItem>(-2, new ArrayList<>()) {
            @Override
            protected void onItemViewCreated(View itemView) {
                ImageTextView contentView = itemView.findViewById(ItemViews.contentId);
                contentView.setDrawableTint(ResourceUtil.getAttrColor(FolderDialogFragment.this.requireContext(), R.attr.a2));
                int paddings = Dimens.dpToPx(FolderDialogFragment.this.requireContext(), 16.0F);
                int paddingV = Dimens.dpToPx(FolderDialogFragment.this.requireContext(), 12.0F);
                contentView.setPadding(paddings, paddingV, paddings, paddingV);
            }

            @Override
            protected void bindItem(BaseViewHolder holder, HistoryItem item, int position) {
                // Folders and bookmarks get different start icons, and titles are cut to 256
                // characters.
                TextView textView = holder.itemView.findViewById(ItemViews.contentId);
                TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(textView, ContextCompat.getDrawable(FolderDialogFragment.this.requireContext(),
                        item.isFolder() ? R.drawable.bn : R.drawable.b7), null, null, null);
                textView.setText(ViewDefaults.truncate(item.getTitle(), 256));
            }
        }).setOnItemClickListener(this::onItemClick);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new TopLineDecoration(ContextCompat.getColor(requireContext(), R.color.u)));

        // Must be set before loadFolder, since showBookmarks sorts with it.
        comparator = FileSorter.create(AppHolder.getConfig().getSortMode());

        loadFolder(path);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (picked != null) {
            // The pick is wrapped in a one-item list because UrlBundles.toBundle takes a list.
            List<UrlItem> pick = new ArrayList<>();
            pick.add(picked);
            requireActivity().getSupportFragmentManager().setFragmentResult("result", UrlBundles.toBundle(pick));
        }

        super.onDismiss(dialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.i, container, false);
    }

}
