/*
 * Creates, edits or deletes a single bookmark in a dialog whose two pages communicate through a
 * shared BookmarkViewModel. onCreate creates the view model, fetches the data store and calls
 * loadArgs, which puts the bookmark into the view model, either loaded by id or built from the url
 * and title arguments. The pages publish page changes, save requests and delete ids, and
 * onViewCreated observes all three. Saves run on the io scheduler; when one succeeds, the id and
 * position go into resultBundle before the dialog dismisses.
 */
package mark.via.bookmark;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.picker.DataChecker;
import app.resources.ToastUtils;
import app.resources.ViewBuilder;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import timber.log.Timber;

import mark.via.base.BaseDialogFragment;
import mark.via.util.BackgroundTaskRunner;
import mark.via.model.HistoryItem;
import mark.via.data.DataStore;
import mark.via.gip.R;
import mark.via.viewmodel.AppHolder;

/**
 * Hosts the edit and folder pages in a pager. resultBundle is always sent as
 * "bookmarkDialogResult" on dismiss, and it is empty when nothing was saved or deleted.
 */
public class BookmarkDialogFragment extends BaseDialogFragment {

    private ViewPager2 pager;
    private BookmarkViewModel viewModel;
    private DataStore bookmarkStore;
    private Bundle resultBundle;

    private void loadArgs() {
        int id = getArguments() == null ? -1 : getArguments().getInt("id", -1);
        int position = getArguments() == null ? 0 : getArguments().getInt("position", 0);

        HistoryItem bookmark;

        if (id == -1 || (bookmark = bookmarkStore.getBookmarkById(id)) == null || bookmark.isUrlEmpty()) {
            bookmark = new HistoryItem();
            bookmark.setId(-1);
            String title = getArguments() == null ? "" : getArguments().getString("title", "");
            String url = getArguments() == null ? "https://" : getArguments().getString("url", "https://");
            bookmark.setTitle(title);
            bookmark.setUrl(url);
        }

        viewModel.setBookmark(bookmark, position);
    }

    private void showPage(Integer pi) {
        pager.setCurrentItem(pi, true);
    }

    /**
     * Runs on the BackgroundTaskRunner, not on the main thread.
     */
    private void deleteBookmark(Integer arg) {
        bookmarkStore.deleteBookmark(arg);
    }

    /**
     * A negative id, which marks a new unsaved bookmark, only dismisses the dialog. For a stored
     * bookmark, the delete runs in the background and its id and the view model's position are put
     * into resultBundle before dismiss, so the published result carries them.
     */
    private void onDeleteRequest(Integer arg) {
        if (arg >= 0) {
            ToastUtils.show(requireContext(), getString(R.string.gz, viewModel.getBookmark().getTitle()));
            BackgroundTaskRunner.execute(() -> deleteBookmark(arg));

            resultBundle.putInt("id", arg);
            resultBundle.putInt("position", viewModel.getPosition());
        }
        dismiss();
    }

    /**
     * Called on the io scheduler. When the checkbox was ticked, an extra entry with the same URL
     * and title is inserted before the bookmark itself is saved. Returns the new or existing id,
     * or -1 when the update fails.
     */
    private Integer saveBookmark(BookmarkViewModel.SaveRequest req) {
        if (req.isChecked()) {
            bookmarkStore.insertEntry(new HistoryItem(req.getUrl(), req.getTitle()));
            DataChecker.getInstance().checkAll(1, 13);
        }

        int toSelect;

        if (req.getBookmarkId() == -1) {
            // For a new bookmark the returned value comes from insertBookmark with the same URL,
            // title and folder.
            toSelect = bookmarkStore.insertBookmark(new HistoryItem(req.getUrl(), req.getTitle(), req.getFolderName()));
        } else if (!bookmarkStore.updateBookmark(req.getBookmarkId(),
                req.getUrl(), req.getTitle(), req.getFolderName())) {
            return -1;
        } else {
            toSelect = req.getBookmarkId();
        }

        return toSelect;
    }

    /**
     * A result of -1 from saveBookmark leaves the dialog open and resultBundle untouched, so
     * nothing is reported.
     */
    private void onSaveResult(Integer arg) {
        if (arg >= 0) {
            resultBundle.putInt("id", arg);
            resultBundle.putInt("position", viewModel.getPosition());
            dismiss();
        }
    }

    public static BookmarkDialogFragment newInstanceById(int id, int position) {
        return newInstance(id, null, null, position);
    }

    /**
     * title and url are only stored when non-null, so loadArgs falls back to its defaults for any
     * that are missing.
     */
    public static BookmarkDialogFragment newInstance(int id, @Nullable String url, String title, int position) {
        Bundle args = new Bundle();
        BookmarkDialogFragment fragment = new BookmarkDialogFragment();
        args.putInt("id", id);
        if (title != null) {
            args.putString("title", title);
        }
        if (url != null) {
            args.putString("url", url);
        }
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * id -1 makes loadArgs build a draft from url and title; position -1 is stored as given.
     */
    public static BookmarkDialogFragment newInstanceForUrl(String url, String title) {
        return newInstance(-1, url, title, -1);
    }

    /**
     * A null request comes from cancelSave and closes the dialog without recording a result.
     */
    private void onSaveRequest(BookmarkViewModel.SaveRequest saveRequest) {
        if (saveRequest == null) {
            dismiss();
            return;
        }

        Single.just(saveRequest)
                .map(this::saveBookmark)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(this::onSaveResult, Timber::e);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        pager = (ViewPager2) new ViewBuilder<>(new ViewPager2(requireContext()))
                .setSize(-1, -1)
                .build();
        return pager;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Swiping is disabled, so pages change only through pageIndex.
        pager.setUserInputEnabled(false);
        pager.setAdapter(new BookmarkPagerAdapter(getChildFragmentManager(), getLifecycle()));

        viewModel.pageIndex.observe(this, this::showPage);
        viewModel.saveRequest.observe(this, this::onSaveRequest);
        viewModel.deleteId.observe(this, this::onDeleteRequest);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(this).get(BookmarkViewModel.class);
        bookmarkStore = AppHolder.getDataStore();
        resultBundle = new Bundle();
        // loadArgs reads both viewModel and bookmarkStore, so it must stay after both assignments.
        loadArgs();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        requireActivity().getSupportFragmentManager().setFragmentResult("bookmarkDialogResult", resultBundle);
        super.onDismiss(dialog);
    }

    private static class BookmarkPagerAdapter extends FragmentStateAdapter {
        /**
         * The pager position indexes this array. 0 is the edit page; any other value is
         * BookmarkFolderFragment.
         */
        private final int[] pageTypes = {0, 1};

        public BookmarkPagerAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            if (pageTypes[position] == 0) {
                return new BookmarkEditFragment();
            }

            return new BookmarkFolderFragment();
        }

        @Override
        public int getItemCount() {
            return pageTypes.length;
        }
    }
}
