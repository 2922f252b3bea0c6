/*
 * Builds the favourites page in code: a grid of the stored entries drawn by IconAdapter, with an
 * empty container at the bottom that holds the editor. Its FavoriteViewModel is scoped to this
 * fragment, so the FavoriteEditFragment child added by edit shares it. edit puts the favourite
 * into iconLiveData and adds the editor only if it is missing. Any value on resultLiveData removes
 * the editor and reloads the grid.
 */
package mark.via.bookmark3;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.resources.Dimens;
import app.resources.ResourceUtil;
import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import mark.via.gip.R;
import mark.via.model.HistoryItem;
import mark.via.util.IconUtils;
import mark.via.viewmodel.AppHolder;
import timber.log.Timber;

/**
 * The home page's favourites as the home page draws them (IconAdapter); tapping one opens the
 * favourite editor on it. Opened with a page (createArguments), the editor starts on that page so
 * it can be added. The editor's answer closes it and lists the favourites again.
 */
public class FavoritesFragment extends Fragment {
    /**
     * The tag by which edit and onEdited find the single editor in the child manager.
     */
    private static final String EDITOR_TAG = "BookmarkEditFragment";

    /**
     * Handed to the adapter and read by the click listener by position. load replaces the contents
     * through adapter.setItems.
     */
    private final List<HistoryItem> favorites = new ArrayList<>();
    private IconAdapter adapter;
    private FavoriteViewModel viewModel;

    public static Bundle createArguments(String url, String title) {
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("title", title);
        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(requireContext());
        root.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        root.setBackgroundColor(ResourceUtil.getAttrColor(requireContext(), android.R.attr.colorBackground));
        // A clickable root consumes touches, so taps on empty space do not reach the browser
        // underneath.
        root.setClickable(true);
        adapter = new IconAdapter(favorites, IconUtils.getIconDir(requireContext()),
                AppHolder.getConfig().getFavoriteInfo(), getResources());
        adapter.setListener((icon, position) -> edit(favorites.get(position)));
        RecyclerView grid = new RecyclerView(requireContext());
        // Columns are the screen width divided by the cell width. For example, 1080 px with a 180
        // px icon and 16 dp at density 3 (48 px) gives 1080 / 228 = 4 columns. Math.max keeps at
        // least 1 column when the cell is wider than the screen.
        int cell = adapter.getWidth() + Dimens.dpToPx(requireContext(), 16);
        grid.setLayoutManager(new GridLayoutManager(requireContext(),
                Math.max(1, getResources().getDisplayMetrics().widthPixels / cell)));
        grid.setAdapter(adapter);
        root.addView(grid, new FrameLayout.LayoutParams(-1, -1));
        FrameLayout editor = new FrameLayout(requireContext());
        editor.setId(R.id.records2_editor);
        // The editor container fills the width, wraps its height and sits at the bottom over the
        // grid.
        root.addView(editor, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Owned by this fragment, so the editor child's getParentFragment() lookup returns this
        // same instance.
        viewModel = new ViewModelProvider(this).get(FavoriteViewModel.class);
        // Every result closes the editor, including null, which the editor posts when nothing
        // changed.
        viewModel.resultLiveData.observe(getViewLifecycleOwner(), item -> onEdited());
        load();
        Bundle args = getArguments();
        // Only on a first creation: after a restore the child manager may already hold the editor,
        // and the page would otherwise be opened again. The url must be present, and the title
        // defaults to "".
        if (savedInstanceState == null && args != null && args.getString("url") != null) {
            edit(new HistoryItem(args.getString("url"), args.getString("title", "")));
        }
    }

    private void load() {
        // Runs on an io thread and is disposed with the view's lifecycle, so a reload started by
        // onEdited cannot reach the adapter after the view is gone.
        Single.fromCallable(() -> AppHolder.getDataStore().listAllEntries())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(getViewLifecycleOwner())))
                .subscribe(adapter::setItems, Timber::e);
    }

    private void edit(HistoryItem item) {
        // The value is set before the editor is added, so the new editor reads it on its first
        // observe. If an editor is already open, the change simply swaps the favourite it shows.
        viewModel.iconLiveData.setValue(item);
        if (getChildFragmentManager().findFragmentByTag(EDITOR_TAG) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.records2_editor, FavoriteEditFragment.class, null, EDITOR_TAG)
                    .commit();
        }
    }

    private void onEdited() {
        Fragment editor = getChildFragmentManager().findFragmentByTag(EDITOR_TAG);
        if (editor != null) {
            getChildFragmentManager().beginTransaction().remove(editor).commit();
        }
        // The grid is reloaded after every result, even when nothing changed.
        load();
    }
}
