/*
 * Shows the offline pages held by the shared RecordViewModel in a RecyclerView, with a placeholder
 * when the view model reports the list empty. A tap opens an item through openItemAt with action
 * 0, and a long press opens a menu whose choices open the item in other ways, export it, or delete
 * it behind an undo bar. Exports go through two document-creation launchers whose results are
 * filled by copying the file at sourcePath on an IO thread. The scroll position is stored in
 * BundleCache under "OFFLINE_CACHE" on pause and restored on the first list delivered to each new
 * view, and paths emitted by the view model's title stream open PdfFragment.
 */
package mark.via.bookmark2;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.bundle.BundleBuilder;
import app.bundle.BundleCache;
import app.picker.CreateDocumentContract;
import app.popup.UndoBar;
import app.recycler.BaseItemAdapter;
import app.recycler.BaseViewHolder;
import app.recycler.ItemViews;
import app.recycler.SpringEdgeEffectFactory;
import mark.via.util.StorageUtils;
import app.resources.Dimens;
import app.resources.Lifecycles;
import app.resources.Navigator;
import app.resources.ResourceUtil;
import app.resources.ToastUtils;
import app.resources.ViewFactory;
import app.resources.ViewBuilder;

import com.valmeno.support.dialog.ListPopup;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import mark.via.gip.R;
import mark.via.model.OfflinePage;
import mark.via.pdf.PdfFragment;
import mark.via.util.AppUtils;
import mark.via.util.BackgroundTaskRunner;
import mark.via.util.FileActions;
import mark.via.util.TimeFormatter;
import mark.via.viewmodel.AppHolder;

import timber.log.Timber;

/**
 * Lists saved offline pages and lets each be opened, exported to a user-chosen document, or
 * deleted. The view model comes from getParentFragment()'s provider, not this fragment's, so it is shared with
 * other users of that owner.
 */
public class OfflineCacheFragment extends Fragment {
    /**
     * Both launchers are registered in the constructor, as registerForActivityResult must be
     * called before the fragment is created; both route their Uri into exportToUri.
     */
    private final ActivityResultLauncher<String> pdfSaver;
    private final ActivityResultLauncher<String> mhtSaver;

    private BaseItemAdapter<OfflinePage> adapter;
    private RecyclerView recyclerView;
    private TextView emptyView;
    /**
     * False until the first list reaches a view; updateList uses it to restore the scroll position
     * once per view.
     */
    private boolean loaded = false;
    private RecordViewModel viewModel;

    /**
     * Set by the export menu action just before a launcher starts, because the result callback
     * receives only the Uri. A later export overwrites it.
     * It is kept in the saved state, since the picker may outlive this instance.
     */
    private String sourcePath = null;

    /**
     * The two launchers differ only in MIME type, so the type of the created document follows
     * whichever one the export menu launched.
     */
    public OfflineCacheFragment(){
        // 保存pdf文件
        pdfSaver = registerForActivityResult(new CreateDocumentContract("application/pdf"), this::exportToUri);
        // 保存mht文件
        mhtSaver = registerForActivityResult(new CreateDocumentContract("multipart/related"), this::exportToUri);
    }

    /**
     * Removes the item from the view model first; a null return means nothing was removed and the
     * list is left as is. The page's file is deleted on a background thread only when the undo bar
     * runs its second callback, while its first callback puts the page back at the same position
     * in both the view model and the adapter.
     */
    private void confirmDelete(int position){
        OfflinePage page = viewModel.removeItemAt(position);
        if (page == null){
            return;
        }
        // remove item from view
        adapter.removeItem(position);
        new UndoBar(requireActivity(),
                getString(R.string.gz, page.getName()), getString(R.string.n8),
                () -> restoreItem(position, page),
                () -> BackgroundTaskRunner.execute(() -> {
                    File f = new File(page.getPath());
                    if (f.exists()) f.delete();})).show();
    }

    private void exportToUri(Uri uri){
        // A null Uri or no recorded source path ends the export without copying.
        if (uri == null) return;
        if (sourcePath == null || sourcePath.isEmpty()) return;

        // The copy runs on an IO thread and its result comes back on the main thread, bound to the
        // view lifecycle; errors reaching the stream are logged.
        Observable
                // copy to uri
                .fromCallable(()->copyFileTo(uri))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                // bind to lifecycle
                .to(Lifecycles.bindTo(getViewLifecycleOwner()))
                .subscribe(this::showExportResult, Timber::e);
    }

    private void restoreItem(int position, OfflinePage page){
        viewModel.insertItem(position, page);
        adapter.addItem(position, page);
    }

    /**
     * Only a successful copy shows a toast; false from copyFileTo passes silently.
     */
    private void showExportResult(Boolean result){
        if (result){
            ToastUtils.show(requireContext(), R.string.f7);
        }
    }

    /**
     * Copies the file at sourcePath to the document in 1024-byte chunks until read returns -1,
     * flushing each chunk; try-with-resources closes both streams. Any exception is printed and
     * yields false, so a partial copy reports failure.
     */
    private Boolean copyFileTo(Uri uri){
        boolean result = false;
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(sourcePath));
             OutputStream out = StorageUtils.openOutputStream2(requireContext(), uri)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer))>0) {
                out.write(buffer, 0, length);
                out.flush();
            }
            result = true;
        } catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    private void onItemClicked(View itemView, int position){
        // A plain tap uses action 0, distinct from the 1 and 2 the long-press menu can choose.
        viewModel.openItemAt(position, 0);
    }

    private void onMenuSelected(int position, AdapterView<?> menu, View v, int itemPos, long id){
        // Menu ids 1 and 5 fall through with action 2, and id 6 passes the id != 5 test and sets
        // action 1. Ids 2, 3 and 4 handle themselves and return, so only 1, 5 and 6 reach
        // openItemAt; unknown ids do nothing.
        int action = 2;
        switch ((int)id){
            case 1:
                break;
            case 5:
            case 6:
                if (id != 5) action = 1;
                break;
            case 3:
                OfflinePage page = adapter.getItem(position);

                // The path is stored before launching because the result callback only receives
                // the Uri; the suggested file name is the page name plus .pdf or .mht.
                sourcePath = page.getPath();
                if (page.isPdf()) {
                    pdfSaver.launch(page.getName()+".pdf");
                } else {
                    mhtSaver.launch(page.getName()+".mht");
                }
                return;
            case 4: confirmDelete(position); return;
            case 2:
                OfflinePage item = adapter.getItem(position);
                // Id 2 hands the file path to FileActions instead of the view model.
                FileActions.openFile(requireContext(), item.getPath());
                return;
            default: return;
        }
        viewModel.openItemAt(position, action);
    }

    private boolean showItemMenu(View view, int position){
        // PDF pages get ids 1 and 2, other pages 5 and 6, and every page gets 3 and 4; the adapter
        // position is captured so onMenuSelected acts on the long-pressed item. Returning true
        // consumes the long press.
        List<ListPopup.Item> menuItems = new ArrayList<>();
        OfflinePage item = adapter.getItem(position);
        if (item.isPdf()) {
            menuItems.add(new ListPopup.Item(1, getString(R.string.a8)));
            menuItems.add(new ListPopup.Item(2, getString(R.string.ik)));
        } else {
            menuItems.add(new ListPopup.Item(5, getString(R.string.a2)));
            menuItems.add(new ListPopup.Item(6, getString(R.string.a3)));
        }
        menuItems.add(new ListPopup.Item(3, getString(R.string.f1)));
        menuItems.add(new ListPopup.Item(4, getString(R.string.l)));
        ListPopup.with(requireContext()).items(menuItems,(menu,v , pos, itemId) -> onMenuSelected(position, menu, v, pos, itemId)).show(view);
        return true;
    }

    private void updateList(List<OfflinePage> list){
        adapter.setItems(list);
        // Each new list replaces the adapter's items, but the cached scroll position is applied
        // only to the first list after the view is created.
        if (loaded) return;
        loaded = true;
        Bundle bundle = BundleCache.getInstance().get("OFFLINE_CACHE");
        if (bundle != null && recyclerView != null && recyclerView.getLayoutManager() != null){
            // restore position
            int position = bundle.getInt("position", 0);
            int offset = bundle.getInt("offset", 0);
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            layoutManager.scrollToPositionWithOffset(position, offset);
        }
    }

    private void setEmptyVisible(Boolean isEmpty){
        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    private void openPdf(String path){
        // Paths come from the view model's title stream, and a null or empty path opens nothing.
        // The parent fragment is passed to Navigator, and the path travels under "pdfPath".
        if (path == null || path.isEmpty()) return;

        Navigator.open(getParentFragment(), PdfFragment.class, BundleBuilder.create().putString("pdfPath", path).getBundle());
    }

    private void saveScrollPosition(){
        if (recyclerView == null || recyclerView.getLayoutManager() == null) return;

        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // Child 0 is the first attached item view; its adapter position and top edge are what
        // scrollToPositionWithOffset needs to put it back. With no child, as with an empty list,
        // the cached entry is removed so the next view starts at the top.
        View firstItemView = layoutManager.getChildAt(0);
        if (firstItemView == null){
            BundleCache.getInstance().remove("OFFLINE_CACHE");
            return;
        }

        int position = layoutManager.getPosition(firstItemView);
        int offset = firstItemView.getTop();
        BundleCache.edit()
                .setKey("OFFLINE_CACHE")
                .expiresIn(180)
                .putInt("position", position)
                .putInt("offset", offset)
                .commit();
    }

    @Override
    public void onPause() {
        // Saved on every pause, so the entry always reflects the most recent position this
        // fragment left.
        saveScrollPosition();
        super.onPause();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A view made again for this instance restores its scroll like the first one.
        loaded = false;
        adapter = new BaseItemAdapter<OfflinePage>(-4, new ArrayList<>()){
            @Override
            protected void onItemViewCreated(View view) {
                // Each row's icon is set to 24 dp square when it has layout params and is tinted
                // from a theme attribute, and the subtitle is held to one line with its middle
                // elided.
                ImageView iconView = view.findViewById(ItemViews.iconId);
                ViewGroup.LayoutParams lparams = iconView.getLayoutParams();
                if (lparams != null){
                    lparams.height = Dimens.dpToPx(iconView.getContext(), 24);
                    lparams.width = Dimens.dpToPx(iconView.getContext(), 24);
                    iconView.setLayoutParams(lparams);
                }

                iconView.setColorFilter(ResourceUtil.resolveColor(view.getContext(), R.attr.a2));
                TextView titleView = view.findViewById(ItemViews.subtitleId);
                titleView.setMaxLines(1);
                titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            }

            @Override
            protected void bindItem(BaseViewHolder holder, OfflinePage item, int pos) {
                // Rows show the page name, its last-modified time formatted for the context, and
                // an icon chosen by whether the page is a PDF.
                holder.setText2(ItemViews.titleId, item.getName());
                holder.setText2(ItemViews.subtitleId, TimeFormatter.format(requireContext(), item.getLastModified()));
                holder.setImageResource2(ItemViews.iconId, item.isPdf() ? R.drawable.bo : R.drawable.bq);
            }
        };

        adapter.setOnItemClickListener(this::onItemClicked);
        adapter.setOnItemLongClickListener(this::showItemMenu);
        recyclerView.setAdapter(adapter);

        // Observers follow the view lifecycle, and loadOfflinePages is called on every view
        // creation after they are in place.
        viewModel.items.observe(getViewLifecycleOwner(), this::updateList);
        viewModel.itemsEmpty.observe(getViewLifecycleOwner(), this::setEmptyVisible);
        viewModel.title.observe(getViewLifecycleOwner(), this::openPdf);
        viewModel.loadOfflinePages();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model cannot be built without getParentFragment(), so creation fails here rather than later.
        if (getParentFragment() == null){
            throw new IllegalArgumentException("Container view model is null");
        }
        viewModel = new ViewModelProvider(getParentFragment(), AppHolder.getViewModelFactory()).get(RecordViewModel.class);
        if (savedInstanceState != null) {
            // Restores the path of an export still waiting for its document Uri.
            sourcePath = savedInstanceState.getString("sourcePath");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("sourcePath", sourcePath);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // create a view
        FrameLayout root = (FrameLayout) new ViewBuilder<>(new FrameLayout(requireContext()))
                .size(-1, -1)
                .build();

        // Fills the parent and uses the vertical LinearLayoutManager that updateList and
        // saveScrollPosition cast to, with fixed size, overscroll only when content scrolls, and a
        // spring edge effect.
        recyclerView = (RecyclerView) new ViewBuilder<>(new RecyclerView(requireContext()))
                .size(-1, -1)
                .apply(view -> {
                    view.setLayoutManager(new LinearLayoutManager(view.getContext()));
                    view.setHasFixedSize(true);
                    view.setOverScrollMode(RecyclerView.OVER_SCROLL_IF_CONTENT_SCROLLS);
                    view.setItemAnimator(new DefaultItemAnimator());
                    view.setEdgeEffectFactory(new SpringEdgeEffectFactory());
                })
                .build();

        // The placeholder is added after the list so it draws above it in the FrameLayout, and it
        // stays hidden until itemsEmpty emits true.
        emptyView = ViewFactory.createPlaceholderView(requireContext(), AppUtils.getEmptyViewIcon(), getString(R.string.et));
        emptyView.setVisibility(View.GONE);
        root.addView(recyclerView);
        root.addView(emptyView);
        return root;
    }
}
