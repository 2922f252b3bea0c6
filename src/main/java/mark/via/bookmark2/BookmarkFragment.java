/*
 * Shows the list of records held by a RecordViewModel that is shared with the parent fragment, and
 * lets the user search, open folders, select, move, delete with undo, reorder by dragging, import
 * and export. Loaded lists reach FileAdapter through onBookmarksLoaded, and user actions go back
 * to the view model while the adapter is patched in place at the same positions. A
 * SelectionManager holds the checked positions, and its SelectionHandler listener keeps the
 * toolbar and the adapter's checkboxes in step. Scroll position, folder keyword and search text
 * are saved to BundleCache in onPause and read back in onViewCreated. Rows before
 * viewModel.getUnreadCount() form a leading block that is kept out of dragging and out of
 * select-all.
 */
package mark.via.bookmark2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import androidx.core.view.ViewCompat;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import com.valmeno.support.dialog.PopupDialog;

import timber.log.Timber;
import app.bundle.BundleCache;
import app.picker.CreateDocumentContract;
import app.picker.OpenDocumentContract;
import app.popup.UndoBar;
import app.recycler.SpringEdgeEffectFactory;
import app.selection.SelectionManager;
import app.resources.Dimens;
import app.resources.Navigator;
import app.resources.ResourceUtil;
import mark.via.util.StorageUtils;
import app.resources.ToastUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mark.via.bookmark.BookmarkEditFragment2;
import mark.via.bookmark.FolderPickerFragment;
import mark.via.filelist.FileAdapter;
import mark.via.util.AppUtils;
import mark.via.util.FileUtils;
import mark.via.common.util.ShareUtils;
import mark.via.util.TextUtils2;
import mark.via.actions.ClearDialogs;
import mark.via.actions.FavoriteActions;
import mark.via.data.importer.RecordImporter;
import mark.via.model.HistoryItem;
import mark.via.gip.R;
import mark.via.viewmodel.AppHolder;

public class BookmarkFragment extends Fragment {
    private FileAdapter bookmarkAdapter;
    private TextView statusView;
    private EditText searchInput;
    private View searchIcon;
    private TextView selectModeButton;
    private TextView menuButton;
    private TextView selectAllButton;
    private TextView moveButton;
    private TextView deleteButton;
    private RecyclerView recyclerView;
    private RecordViewModel viewModel;
    private ItemTouchHelper itemTouchHelper;
    /**
     * Reset to false for each new view and set to true by the first list delivered afterwards.
     * While it is false, the search watcher ignores text changes, so the setText in restoreState
     * does not start a second search. It also limits the cached scroll restore to that first
     * delivery.
     */
    private boolean dataLoaded = false;
    private SelectionManager selectionManager;
    /**
     * Counts sort prompts for this instance. showSortPrompt returns once the count exceeds 3, so
     * the prompt appears at most four times (shown at counts 0 to 3, then blocked at 4).
     */
    private int sortPromptCount = 0;

    /**
     * 返回键回调
     */
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {

        // A press is used up by the first state that applies, in this order: leave selection mode,
        // clear the search text, return from a folder to the empty keyword. Only when none of
        // these applies is the press passed to the activity.
        @Override
        public void handleOnBackPressed() {
            if (selectionManager.isSelectionMode()) {
                selectionManager.setSelectionMode(false);
            } else if (searchInput.getText().length() > 0) {
                searchInput.setText("");
                searchInput.clearFocus();
            } else if (!viewModel.getKeyword().isEmpty()) {
                // A non-empty keyword is the folder name that openBookmark loaded, so loading the
                // empty keyword goes back to the top list.
                viewModel.loadByTitle("");
            } else {
                // The callback is disabled before the press is passed on, so the press is not
                // handled here again. onCurrentTabChanged turns it back on when the tab becomes 1.
                setEnabled(false);

                requireActivity().onBackPressed();
            }
        }
    };

    /**
     * Registered in a field initializer, so it happens during construction, which the Activity
     * Result API requires before the fragment is created. It is unregistered in onDestroy.
     */
    private final ActivityResultLauncher<String[]> importLauncher = registerForActivityResult(new OpenDocumentContract(),
            this::onImportPicked);

    /**
     * The launch argument is the suggested file name. The picked Uri goes to onExportPicked.
     */
    private final ActivityResultLauncher<String> exportLauncher = registerForActivityResult(new CreateDocumentContract("text/html"),
            this::onExportPicked);

    /**
     * 选择模式监听器
     */
    private class SelectionHandler implements SelectionManager.SelectionListener {
        /**
         * Selection mode adds or removes a checkbox on every row, so the whole adapter is redrawn
         * and not only the checked rows.
         */
        @Override
        public void onSelectionModeChanged(boolean enabled) {
            bookmarkAdapter.setCheckable(enabled);
            bookmarkAdapter.notifyDataSetChanged();
            updateToolbar(enabled);
            selectModeButton.setText(getString(enabled ? R.string.e6 : R.string.q));
            // Entering the mode pushes the current count once, so the delete, move and select-all
            // buttons get their state at once instead of on the first toggle.
            if (enabled) onSelectedCountChanged(selectionManager.getSelectedCount());
        }

        @Override
        public void onSelectedCountChanged(int count) {
            // The select-all button is active when the selection covers every row after the
            // leading block. With count 12 and unread 2 there are 10 selectable rows, so 10
            // selected rows activate it.
            int start = viewModel.getUnreadCount();
            int end = viewModel.getCount();
            selectAllButton.setActivated(end - start == selectionManager.getSelectedCount());
            deleteButton.setEnabled(count > 0);
            deleteButton.setActivated(count > 0);
            moveButton.setEnabled(count > 0);
            // With nothing selected the plain label is shown; otherwise the label is formatted
            // with the count.
            deleteButton.setText(count == 0 ? getString(R.string.l) : getString(R.string.dg, count));
        }
    }

    /**
     * 主菜单操作
     */
    private void showMainMenu() {
        // The order of these entries must match the indexes in onMoreMenuSelected: 0 sort, 1
        // import, 2 export.
        String[] items = new String[]{
                getString(R.string.ln),
                getString(R.string.gn),
                getString(R.string.f2)
        };

        PopupDialog menu = PopupDialog.with(requireContext())
                .setItems(items, (parent, v, position, id) ->
                        onMoreMenuSelected(parent, v, position, id));

        // The negative x offset of one button width moves the popup to the left of the menu
        // button.
        menu.showAtOffset(menuButton, -menuButton.getWidth(), 0);
    }

    private void onMoreMenuSelected(AdapterView view, View v, int position, long id) {
        switch (position) {
            case 0:
                showSortMenu();
                break;

            case 1:
                launchImport();
                break;

            case 2:
                exportBookmarks();
                break;
        }
    }

    /**
     * 顶部操作
     */
    private void updateToolbar(boolean selecting) {
        // The menu button and the selection actions never show together: selection mode hides the
        // menu and shows move, delete and select-all.
        menuButton.setVisibility(selecting ? View.GONE : View.VISIBLE);
        moveButton.setVisibility(selecting ? View.VISIBLE : View.GONE);
        deleteButton.setVisibility(selecting ? View.VISIBLE : View.GONE);
        selectAllButton.setVisibility(selecting ? View.VISIBLE : View.GONE);
    }

    private void toggleSelectionMode(View v) {
        selectionManager.setSelectionMode(!selectionManager.isSelectionMode());
    }

    private void toggleSelectAll(View v) {
        // Works on the range from unread to count. With unread 2, count 12 and 10 selected,
        // everything is selected, so that range is deselected; with fewer selected it is selected.
        // Only those 10 rows, starting at position 2, are redrawn.
        int unread = viewModel.getUnreadCount();
        int count = viewModel.getCount();
        int selected = selectionManager.getSelectedCount();
        int size = count - unread;
        if (selected == size) {
            selectionManager.deselectRange(unread, count);
        } else {
            selectionManager.selectRange(unread, count);
        }

        bookmarkAdapter.notifyItemRangeChanged(unread, size);
    }

    private void showSortMenu() {
        Context context = getContext();
        // Returns without a menu when the fragment is no longer attached.
        if (context == null) return;

        // The current mode is the checked entry, so mode values and the option indexes 0 to 2 must
        // stay aligned.
        int mode = viewModel.getMode();
        String[] options = new String[]{
                getString(R.string.lm),
                getString(R.string.ll),
                getString(R.string.lk)
        };

        PopupDialog menu = PopupDialog.with(context)
                .setSingleChoiceItems(options, mode, (parent, v, position, id) -> {
                    onSortOptionSelected(parent, v, position, id);
                });

        menu.showAtOffset(menuButton, -menuButton.getWidth(), 0);
    }

    private void onSortOptionSelected(AdapterView parent, View view, int position, long id) {
        // The menu index is stored as the sort mode without mapping, so the first option is mode
        // 0.
        viewModel.setSortMode(position);
    }

    /**
     * 移动项目
     */
    private void openFolderPicker() {
        // With no selection there is nothing to move, so the picker is not opened.
        if (selectionManager.getSelectedCount() == 0) {
            return;
        }
        Fragment parent = getParentFragment() == null ? this : getParentFragment();

        // The result listener is set on the same fragment used for navigation, falling back to
        // this one when getParentFragment() is null. It is bound to the view lifecycle from getViewLifecycleOwner().
        parent.getParentFragmentManager().setFragmentResultListener(
                "folderResult",
                getViewLifecycleOwner(),
                (key, bundle) -> onFolderResult(parent, key, bundle)
        );

        // The current keyword is passed as the picker's argument. onFolderResult does nothing when
        // the chosen folder equals that keyword.
        Navigator.open(parent,
                FolderPickerFragment.class,
                FolderPickerFragment.newArguments(viewModel.getKeyword()));
    }

    private void onMoveClick(View v) {
        openFolderPicker();
    }

    /**
     * 删除项目的流程
     */
    private void onDeleteClick(View v) {
        // Nothing selected means no confirmation dialog.
        int count = selectionManager.getSelectedCount();
        if (count == 0) return;

        PopupDialog.with(requireContext())
                .setTitle(R.string.l)
                .setMessage(R.string.dv)
                .setPositiveButton(android.R.string.ok, (v1, dialog) -> onDeleteConfirmed(v1, dialog))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void onDeleteConfirmed(View v, PopupDialog.Handle dialog) {
        // The positions are read before selection mode is turned off, because turning it off goes
        // through SelectionHandler and resets the rows.
        int[] selectedPositions = selectionManager.getSelectedPositions(true);
        viewModel.deleteRecords(selectedPositions);
        selectionManager.setSelectionMode(false);
    }

    @Override
    public void onPause() {
        // State is saved before super.onPause(), while the list and search box still hold what the user
        // sees.
        saveState();
        // Hides the keyboard so it does not stay open after the fragment is left.
        AppUtils.hideKeyboard(searchInput);
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A view made again for this instance restores its state like the first one.
        dataLoaded = false;

        recyclerView = view.findViewById(R.id.dd);
        statusView = view.findViewById(R.id.eu);
        statusView.setText(AppUtils.getEmptyText());

        searchInput = view.findViewById(R.id.b5);
        searchIcon = view.findViewById(R.id.bh);

        selectModeButton = view.findViewById(R.id.et);
        menuButton = view.findViewById(R.id.f_);
        selectAllButton = view.findViewById(R.id.fe);
        moveButton = view.findViewById(R.id.fa);
        deleteButton = view.findViewById(R.id.eq);

        // A new SelectionManager per view, so selections do not outlive a recreated view.
        selectionManager = new SelectionManager();
        selectionManager.setListener(new SelectionHandler());

        bookmarkAdapter = new FileAdapter();
        bookmarkAdapter.setItemClickListener(this::onItemClick);
        bookmarkAdapter.setItemLongClickListener(this::onItemLongClick);
        // The adapter asks this filter per row whether it is checked, and the answer comes from
        // the SelectionManager.
        bookmarkAdapter.setFilter(this::canSelectItem);

        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(bookmarkAdapter);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        recyclerView.setEdgeEffectFactory(new SpringEdgeEffectFactory());

        // Long-press dragging is off in DragCallback, so a drag starts only when the adapter calls
        // onDragStart from its drag listener.
        itemTouchHelper = new ItemTouchHelper(new DragCallback());
        itemTouchHelper.attachToRecyclerView(recyclerView);
        bookmarkAdapter.setDragListener(this::onDragStart);

        Drawable searchDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.a4);
        // getDrawable can return null. The tint is applied only when a drawable exists, and the
        // possibly null value is still passed to setStartDrawable.
        if (searchDrawable != null) {
            int resolvedColor = ResourceUtil.resolveColor(requireContext(), R.attr.a2);
            searchDrawable.setColorFilter(resolvedColor, PorterDuff.Mode.SRC_IN);
        }

        Dimens.setStartDrawable(searchInput, searchDrawable);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text set by restoreState before the first list arrives is skipped here, because
                // restoreState starts that search itself.
                if (!dataLoaded) return;
                // Typing leaves selection mode and hides the search icon. Subtitles are shown only
                // when searching from the top list, meaning an empty keyword.
                if (s.length() > 0) {
                    BookmarkFragment.this.searchIcon.setVisibility(View.GONE);
                    if (selectionManager.isSelectionMode()) {
                        selectionManager.setSelectionMode(false);
                    }
                    bookmarkAdapter.setShowSubtitles(viewModel.getKeyword().isEmpty());
                } else {
                    bookmarkAdapter.setShowSubtitles(false);
                }
                // Runs on every change, including a cleared box, which passes an empty string.
                viewModel.search(s.toString());
            }
        });

        selectModeButton.setOnClickListener(this::toggleSelectionMode);
        selectAllButton.setOnClickListener(this::toggleSelectAll);
        moveButton.setOnClickListener(this::onMoveClick);
        deleteButton.setOnClickListener(this::onDeleteClick);
        menuButton.setOnClickListener(this::onMenuClick);

        // Every observer is tied to the view lifecycle, so none of them outlives the view or
        // survives into a recreated one.
        viewModel.allRecordsLive.observe(getViewLifecycleOwner(), this::onBookmarksLoaded);
        viewModel.allEmpty.observe(getViewLifecycleOwner(), this::updateEmptyView);
        viewModel.reloadCountLive.observe(getViewLifecycleOwner(), this::onCountResult);
        // The back callback is also registered with the view lifecycle, and its enabled state is
        // then driven by viewModel.page through onCurrentTabChanged.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backCallback);
        viewModel.page.observe(getViewLifecycleOwner(), this::onCurrentTabChanged);
        viewModel.query.observe(getViewLifecycleOwner(), this::updateSearchHint);

        // Runs after the observers are registered, so the list it requests reaches
        // onBookmarksLoaded.
        restoreState(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model is requested with getParentFragment() as owner. A missing owner fails here instead of at
        // first use.
        if (getParentFragment() == null) {
            throw new IllegalArgumentException("Container view model is null");
        }

        // The provider is scoped to the parent fragment, so other children of that parent that ask
        // the same way get the same RecordViewModel instance.
        viewModel = new ViewModelProvider(getParentFragment(), AppHolder.getViewModelFactory())
                .get(RecordViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.r, container, false);
    }

    @Override
    public void onDestroy() {
        // Releases both launchers registered in the field initializers.
        importLauncher.unregister();
        exportLauncher.unregister();
        super.onDestroy();
    }

    public void onCountResult(int count) {
        // A positive count is shown in a formatted message. Zero or a negative count shows a fixed
        // message.
        if (count > 0) {
            ToastUtils.show(requireContext(), getString(R.string.c1, count));
        } else {
            ToastUtils.showToast(requireContext(), R.string.gm);
        }
    }

    /**
     * 点击条目：选择模式下切换选中状态，否则打开
     */
    private void onItemClick(View view, RecyclerView.ViewHolder holder) {
        // The position is taken at click time. A record that no longer exists there yields null
        // and the click is ignored.
        int position = holder.getBindingAdapterPosition();
        HistoryItem item = viewModel.getRecord(position);
        if (item == null) {
            return;
        }

        // In selection mode a tap toggles a non-folder row. A folder still opens while nothing is
        // selected, and is ignored once something is selected. Traces: mode on, 0 selected,
        // folder: opens; mode on, 2 selected, folder: returns at the next check; mode off: opens.
        if (selectionManager.isSelectionMode() &&
                (selectionManager.getSelectedCount() != 0 ||
                !item.isFolder())) {
            if (item.isFolder()) return;

            selectionManager.toggleSelection(position);
            bookmarkAdapter.notifyItemChanged(position);
        } else {
            openBookmark(item);
        }
    }

    private boolean onItemLongClick(View view, RecyclerView.ViewHolder holder) {
        // Returning false leaves the long press unconsumed in selection mode.
        if (selectionManager.isSelectionMode()) {
            return false;
        }
        int position = holder.getBindingAdapterPosition();
        HistoryItem item = viewModel.getRecord(position);
        if (item == null || ("folder://".equals(item.getUrl()) &&
                item.getId() <= 0)) {
            return false;
        }

        showItemOrFolderMenu(view, position, item);
        return true;
    }

    private void showItemOrFolderMenu(View view, int position, HistoryItem item) {
        // Folders with a non-positive id get the shorter folder menu. Every other record gets the
        // item menu.
        if (item.isFolder() && item.getId() <= 0) {
            showFolderMenu(view, position, item);
        } else {
            showItemMenu(view, position, item);
        }
    }

    private void showFolderMenu(View view, int position, HistoryItem item) {
        // Indexes handled in onItemMenuSelected: 0 rename, 1 add to home page, 2 delete.
        String[] items = new String[]{
                getString(R.string.q),
                getString(R.string.b),
                getString(R.string.l),
        };

        PopupDialog.with(requireContext())
                .setItems(items, (parent, v, p, i) ->
                        onItemMenuSelected(item, position, parent, v, p, i))
                .showAt(view);
    }

    private void showItemMenu(View view, int position, HistoryItem item) {
        // Indexes handled in onItemActionSelected run 0 to 6 in this order, so an entry added here
        // needs its own case there.
        String[] items = new String[]{
                getString(R.string.a2),
                getString(R.string.a3),
                getString(R.string.q),
                getString(R.string.b),
                getString(R.string.l),
                getString(R.string.h),
                getString(R.string.ae),
        };

        PopupDialog.with(requireContext())
                .setItems(items, (parent, v, p, i) ->
                        onItemActionSelected(item, position, parent, v, p, i))
                .showAt(view);
    }

    private void onItemMenuSelected(HistoryItem item,
                                    int position,
                                    AdapterView parent,
                                    View v,
                                    int p,
                                    long i) {
        String title = item.getTitle();
        switch (p) {
            case 0:
                ClearDialogs.showRenameFolderDialog(requireContext(), title,
                        this::onFolderRenamed);
                break;

            case 2:
                ClearDialogs.confirmDeleteFolder(requireContext(), title,
                        () -> onRemoveItem(position));
                break;

            default:
                // Index 1 shows a toast only when addToHomePage returns true; otherwise it does
                // nothing visible.
                if (p == 1 &&
                        viewModel.addToHomePage(item)) {
                    ToastUtils.showToast(requireContext(), R.string.as);
                    break;
                }
                break;
        }
    }

    private void onFolderRenamed() {
        // Reloads the current list, because the rename is not applied to the adapter directly.
        viewModel.reloadCurrent();
    }

    private void onRemoveItem(int position) {
        // The view model and the adapter are both changed at the same position, which keeps their
        // lists aligned without a reload.
        viewModel.removeRecordAt(position);
        bookmarkAdapter.removeItem(position);
    }

    private void onItemActionSelected(HistoryItem item,
                                      int position,
                                      AdapterView parent,
                                      View v,
                                      int p,
                                      long i) {
        switch (p) {
            case 0:
            case 1:
                // Index 0 passes 2 and index 1 passes 1 (0 gives p != 1, so 2). openBookmark
                // passes 0 for a plain tap.
                viewModel.addAndNotify(item.getUrl(),
                        p != 1 ? 2 : 1);
                break;

            case 2:
                openEditor(item.getId(), position);
                break;

            case 3:
                FavoriteActions.addToFavorites(requireContext(), item.getUrl());
                break;

            case 4:
                confirmDeleteItem(position, item);
                break;

            case 5:
                ToastUtils.copy(requireContext(), item.getUrl(), R.string.ms);
                break;

            case 6:
                ShareUtils.shareText(requireContext(), item.getUrl());
                break;
        }
    }

    private void confirmDeleteItem(int position, HistoryItem item) {
        // The copy is taken before removal and carries no id. restoreBookmark gives it the id
        // returned by saveRecord.
        HistoryItem copy = new HistoryItem(
                item.getUrl(),
                item.getTitle(),
                item.getFolder(),
                item.getOrder());

        // If the view model has no record at this position, nothing is deleted and no undo is
        // offered.
        if (viewModel.removeRecordAt(position) == null) return;

        viewModel.deleteRecord(item.getId());
        bookmarkAdapter.removeItem(position);

        // The search text at delete time is kept so the undo can tell whether the same list is
        // still on screen.
        String query = searchInput.getText().toString();
        UndoBar dialog = new UndoBar(requireActivity(),
                getString(R.string.gz, item.getTitle()),
                getString(R.string.n8),
                () -> restoreBookmark(copy, query, position, item));
        dialog.show();
    }

    /**
     * 撤销删除：重新写入书签，仍在同一列表中时插回原位置
     */
    private void restoreBookmark(HistoryItem item, String query, int position, HistoryItem original) {
        // An id of 0 or less means the save gave no usable id, so nothing is reinserted.
        int id = viewModel.saveRecord(item);
        if (id <= 0) {
            return;
        }
        item.setId(id);
        String current;
        // With no search at delete time, the current keyword is compared with the record's folder.
        // With a search, the old query is compared with the current search text. Example: deleted
        // from folder A with an empty query and still inside A: keyword A equals folder A, so the
        // record goes back at its old position.
        if (query.isEmpty()) {
            query = viewModel.getKeyword();
            current = item.getFolder();
        } else {
            current = searchInput.getText().toString();
        }
        if (query.equals(current)) {
            viewModel.insertRecord(position, item);
            bookmarkAdapter.insertItem(position, item);
        }
    }

    /**
     * 导入书签流程
     */
    private void launchImport() {
        try {
            // Only HTML documents are offered. Without an activity to handle the picker, the error
            // is logged and nothing is imported.
            importLauncher.launch(new String[]{"text/html"});
        } catch (ActivityNotFoundException e) {
            Timber.e(e);
        }
    }

    private void onImportPicked(Uri uri) {
        // A null Uri returns without importing.
        if (null == uri) return;

        viewModel.importRecords(StorageUtils.openInputStream(requireContext(), uri));
    }

    /**
     * 导出书签的流程
     */
    private void exportBookmarks() {
        // The name is two resource strings and an eight-digit year-month-day stamp joined by
        // underscores.
        String date = new SimpleDateFormat("yyyyMMdd", Locale.getDefault())
                .format(new Date(System.currentTimeMillis()));

        String named = requireContext().getResources().getString(R.string.bg) +
                '_' + getString(R.string.g) + '_' + date;
        boolean launched = false;
        try {
            exportLauncher.launch(named);
            launched = true;
        } catch (ActivityNotFoundException e) {
            Timber.e(e);
        }
        // The direct write below runs only when the document picker could not be launched.
        if (launched) return;

        // 文件选择器不可用时直接写入文件
        String path;
        OutputStream stream = null;
        // API 28 and lower write a file in the export directory, after the permission check with
        // request code 1 passes. Newer versions create the document through StorageUtils and build
        // a Downloads path for the message.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            // Returns with no export when the permission check fails.
            if (!AppUtils.checkPermission(this, 1)) return;

            path = FileUtils.createPath(FileUtils.getExportDir(requireContext()), named, ".html");
            try {
                stream = new FileOutputStream(new File(path));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            String filename = named + ".html";
            stream = StorageUtils.createDocument(requireContext(), filename, "text/html");
            path = StorageUtils.buildPath(Environment.DIRECTORY_DOWNLOADS, filename);
        }

        writeBookmarks(stream, path);
    }

    private void exportBookmarksFromPicker(Uri uri) {
        if (null == uri) return;

        // path is null here, so showExportMessage uses the short toast instead of the dialog that
        // shows a path.
        OutputStream stream = StorageUtils.openOutputStream(requireContext(), uri);
        writeBookmarks(stream, null);
    }

    private void onExportPicked(Uri result) {
        exportBookmarksFromPicker(result);
    }

    private void writeBookmarks(OutputStream stream, String path) {
        // The export runs on the io scheduler and its result is handled on the main thread.
        // AutoDispose ties the subscription to this fragment's lifecycle, so a result that arrives
        // after disposal is not shown. Errors are logged only.
        Maybe.fromCallable(() -> RecordImporter.exportTo(stream))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(integer -> showExportResult(path, integer), Timber::e);
    }

    private void showExportResult(String path, Integer result) {
        showExportMessage(result, path);
    }

    /**
     * 记录跳转
     */
    private void openEditor(int id, int position) {
        // Follows the same pattern as openFolderPicker: the listener is set on the fragment used
        // for navigation and is cleared in onBookmarkResult after one result.
        Fragment parent = getParentFragment() == null ? this : getParentFragment();

        parent.getParentFragmentManager().setFragmentResultListener(
                "bookmarkUIResult",
                getViewLifecycleOwner(),
                (key, result) -> onBookmarkResult(parent, key, result)
        );

        Navigator.open(parent,
                    BookmarkEditFragment2.class,
                    BookmarkEditFragment2.createArguments(id, position));
    }

    /**
     * 打开书签和文件夹
     */
    private void openBookmark(HistoryItem item) {
        if (item.getUrl().startsWith("folder://")) {
            viewModel.loadByTitle(TextUtils2.decode(item.getUrl().substring(9)));
        } else {
            viewModel.addAndNotify(item.getUrl(), 0);
        }
    }

    private void onBookmarkResult(Fragment parent,
                                  String key,
                                  Bundle result) {
        // After the editor returns, the list is rebuilt the way it was shown: the search again
        // when there is text, otherwise the current keyword.
        if (hasQuery()) {
            viewModel.search(searchInput.getText().toString());
        } else {
            viewModel.reloadCurrent();
        }
        // Clearing the key makes the listener one-shot, so a later openEditor call sets a new one.
        parent.getParentFragmentManager().clearFragmentResultListener(key);
    }

    /**
     * 将选中项移动到所选文件夹
     */
    private void onFolderResult(Fragment parent, String key, Bundle result) {
        // No folder, or the folder already shown, means no move. The listener is cleared in every
        // case.
        String folder = result.getString("folder");
        if (folder != null) {
            if (!folder.equals(viewModel.getKeyword())) {
                int[] selectedPositions = selectionManager.getSelectedPositions(true);
                // Positions are read before leaving selection mode, which clears them.
                viewModel.moveRecords(selectedPositions, folder);
                selectionManager.setSelectionMode(false);
            }
        }

        parent.getParentFragmentManager().clearFragmentResultListener(key);
    }

    private boolean hasQuery() {
        return searchInput.getText().length() > 0;
    }

    /**
     * 当数据从 ViewModel 载入的 UI 更新
     */
    private void onBookmarksLoaded(List items) {
        // The adapter gets every delivery. The code below runs once per view.
        bookmarkAdapter.setItems(items);

        if (dataLoaded) {
            return;
        }
        dataLoaded = true;

        // The cached first row and its top offset from saveState are applied once the rows exist.
        Bundle extras = BundleCache.getInstance().get("BOOKMARK_CACHE");
        if (extras != null && recyclerView != null &&
                recyclerView.getLayoutManager() != null) {
            int position = extras.getInt("position", 0);
            int offset = extras.getInt("offset", 0);
            LinearLayoutManager manager =
                    (LinearLayoutManager) recyclerView.getLayoutManager();
            manager.scrollToPositionWithOffset(position, offset);
        }
    }

    private void updateEmptyView(Boolean show) {
        boolean query = hasQuery();
        // The icon is shown again only when the search box is empty. The status view follows the
        // flag alone.
        if (!query) {
            searchIcon.setVisibility(View.VISIBLE);
        }
        statusView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void onCurrentTabChanged(Integer mode) {
        // Back presses are handled here only while page is 1. Any other value hands them to the
        // rest of the dispatcher.
        backCallback.setEnabled(mode == 1);
    }

    private void updateSearchHint(String folder) {
        String hint;
        // A null or empty folder selects the plain hint; otherwise the folder name is formatted
        // into the hint.
        if (folder == null || folder.isEmpty()) {
            hint = getString(R.string.kf);
        } else {
            hint = getString(R.string.k3, folder);
        }

        searchInput.setHint(hint);
    }

    private boolean canSelectItem(int position, HistoryItem item) {
        return selectionManager.isSelected(position);
    }

    private void onDragStart(RecyclerView.ViewHolder holder) {
        // Drags are ignored while the search box has text.
        if (!hasQuery()) {
            itemTouchHelper.startDrag(holder);
        }
    }

    private void onMenuClick(View v) {
        showMainMenu();
    }

    private void restoreState(View parent) {
        Bundle extras = BundleCache.getInstance().get("BOOKMARK_CACHE");

        // No cache entry means a fresh start with the empty keyword.
        if (extras == null) {
            viewModel.loadByTitle("");
        } else {
            View scroll = parent.findViewById(R.id.ax);
            int y = extras.getInt("scrollY", 0);
            // The scroll offset is applied to the view R.id.ax, separate from the list position
            // that onBookmarksLoaded restores.
            scroll.setScrollY(y);

            String keyword = extras.getString("folder", "");
            String query = extras.getString("query", "");
            // Set before dataLoaded is true, so the watcher skips it and searchWith below is the
            // only search.
            searchInput.setText(query);
            if (!query.isEmpty()) {
                viewModel.searchWith(query, keyword);
            } else {
                viewModel.loadByTitle(keyword);
            }
        }
    }

    private void saveState() {
        // Nothing is saved before a layout manager exists.
        if (recyclerView == null || recyclerView.getLayoutManager() == null) {
            return;
        }
        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // With no child to measure, the old entry is removed so the next view starts from the top
        // list.
        View child = manager.getChildAt(0);
        if (child == null) {
            BundleCache.getInstance().remove("BOOKMARK_CACHE");
            return;
        }

        // The list's parent is cast to ViewGroup and its scroll offset is saved; restoreState
        // writes this value to R.id.ax.
        ViewGroup scroll = (ViewGroup) recyclerView.getParent();
        // Saves the first visible adapter position and that child's top, which
        // scrollToPositionWithOffset takes later. The entry is set to expire after 180.
        BundleCache.edit()
                .setKey("BOOKMARK_CACHE")
                .expiresIn(180)
                .putInt("scrollY", scroll.getScrollY())
                .putInt("position", manager.getPosition(child))
                .putInt("offset", child.getTop())
                .putString("folder", viewModel.getKeyword())
                .putString("query", searchInput.getText().toString())
                .commit();
    }

    /**
     * 显示导出结果
     */
    private void showExportMessage(int status, String path) {
        // Status 0 shows one fixed toast. Any other status shows a dialog with the path when there
        // is one, or a toast when the path is null.
        if (status == 0) {
            ToastUtils.showToast(requireContext(), R.string.i7);
        } else {
            Context context = requireContext();
            if (path == null) {
                ToastUtils.showToast(context, R.string.by);
            } else {
                ToastUtils.showMessageDialog(context,
                        getString(R.string.f2),
                        getString(R.string.f3, path));
            }
        }
    }

    /**
     * 拖动书签
     */
    private class DragCallback extends ItemTouchHelper.SimpleCallback {
        /**
         * isDragging marks a drag in progress. fromPosition is where it started and toPosition is
         * its latest step, used to commit on release.
         */
        private boolean isDragging = false;
        private int fromPosition;
        private int toPosition;

        public DragCallback() {
            // Drag flags 3 are ItemTouchHelper.UP plus DOWN. Swipe flags are 0, so swiping is off
            // and onSwiped is never used.
            super(3, 0);
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder holder, int actionState) {
            super.onSelectedChanged(holder, actionState);

            // State 2 is ItemTouchHelper.ACTION_STATE_DRAG and state 0 is ACTION_STATE_IDLE. On a
            // new drag the start and end positions are reset to the held row.
            if (actionState != 0 && holder != null) {
                isDragging = actionState == 2;
                fromPosition = holder.getAdapterPosition();
                toPosition = fromPosition;
                if (isDragging) {
                    // In sort mode 2 the drag is refused by onMove, so the user is offered the sort
                    // menu instead.
                    if (viewModel.getMode() == 2) {
                        showSortPrompt();
                    }

                    // Highlights the dragged row. clearView removes the background afterwards.
                    holder.itemView.setBackgroundColor(ContextCompat
                            .getColor(requireContext(),
                                    R.color.q));
                }
            }

            // On release, the move is committed once unless the row returned to where it started.
            // The view model gets positions counted after the leading block: with unread 2, a drag
            // from 5 to 3 becomes moveItem(3, 1).
            if (isDragging && actionState == 0) {
                isDragging = false;
                if (fromPosition != toPosition) {
                    selectionManager.moveSelection(fromPosition, toPosition);
                    int fromMappedPosition = fromPosition - viewModel.getUnreadCount();
                    int toMappedPosition = toPosition - viewModel.getUnreadCount();
                    viewModel.moveItem(fromMappedPosition, toMappedPosition);
                }
            }
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);

            ViewCompat.setBackground(viewHolder.itemView, null);
        }

        @Override
        public int getMovementFlags(
                RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            int position = viewHolder.getAdapterPosition();
            // Rows inside the leading block get no flags, so they cannot be picked up.
            if (position < viewModel.getUnreadCount()) {
                return 0;
            }
            return super.getMovementFlags(recyclerView, viewHolder);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // Dragging starts only through startDrag in onDragStart.
            return false;
        }

        @Override
        public boolean onMove(
                RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // A move is refused in sort mode 2 and for any target inside the leading block.
            // Returning true makes ItemTouchHelper call onMoved.
            int from = source.getAdapterPosition();
            int to = target.getAdapterPosition();

            // 排序模式为 2 时不允许移动
            if (viewModel.getMode() != 2 &&
                    to >= viewModel.getUnreadCount()) {
                bookmarkAdapter.notifyItemMoved(from, to);
                return true;
            }
            return false;
        }

        @Override
        public void onMoved(RecyclerView recyclerView,
                            RecyclerView.ViewHolder viewHolder,
                            int fromPos,
                            RecyclerView.ViewHolder target,
                            int toPos,
                            int x,
                            int y) {
            super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
            // Records are swapped at every step of the drag. toPosition tracks the last step for
            // the commit in onSelectedChanged.
            viewModel.swapRecords(fromPos, toPos);
            bookmarkAdapter.moveItem(fromPos, toPos, false);
            // Only the last step is kept, because the commit on release needs the start and the
            // final position.
            toPosition = toPos;
        }
    }

    /**
     * 提示切换排序方式
     */
    private void showSortPrompt() {
        // Checked before incrementing, so prompts are shown while the count is 0 to 3.
        if (sortPromptCount > 3) {
            return;
        }
        sortPromptCount++;

        UndoBar dialog = new UndoBar(requireActivity(),
                R.string.c3,
                R.string.ln,
                this::showSortMenu);
        dialog.show();
    }
}
