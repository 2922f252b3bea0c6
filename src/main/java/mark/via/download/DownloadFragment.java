/*
 * Shows one list of download tasks drawn from three sources: the download repository, local files
 * found by DownloadFiles, and system downloads queried through DownloadHelper. The list is sorted
 * newest first and is kept current through repository callbacks and helper change events. Each row
 * can be opened, paused or resumed, renamed, downloaded again, deleted or have its link copied.
 * Disk and database work runs on the IO scheduler and results are applied on the main thread, tied
 * to the view lifecycle. A selection mode swaps the title bar buttons to bulk select and delete.
 * Back first leaves selection mode.
 */
package mark.via.download;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.common.download.DownloadManager;
import app.common.download.DownloadManagers;
import app.download.db.model.DownloadTask;
import app.download.db.entity.TaskStatus;
import app.common.download.listener.ManagerListener;
import app.common.download.listener.DownloadTaskListener;
import app.download.util.MimeTypes;
import app.bundle.BundleBuilder;
import app.ui.fragment.TitleBarFragment;
import app.selection.SelectionManager;
import app.resources.ResourceUtil;
import app.resources.Lifecycles;
import mark.via.util.TitleBarHelper;
import app.resources.ToastUtils;
import app.recycler.SpringEdgeEffectFactory;

import com.valmeno.support.dialog.DialogBuilder;
import com.valmeno.support.widget.TitleBar;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import mark.via.util.AppUtils;
import mark.via.common.util.FileIntents;
import mark.via.util.PermissionHelper;
import mark.via.util.StorageUtils;
import mark.via.Shell;
import mark.via.gip.R;
import mark.via.pdf.PdfFragment;

import timber.log.Timber;

public class DownloadFragment extends TitleBarFragment implements DownloadTaskListener, ManagerListener {

    private TextView selectionToggle;
    private TextView selectAllButton;
    private TextView deleteButton;
    private TextView addButton;
    private RecyclerView recyclerView;
    private View emptyView;
    /**
     * Backing list shared with the adapter, which is built over this same instance in
     * onViewCreated. Every change here must be followed by a matching adapter notify call.
     */
    private List<DownloadTask> tasks;
    private SelectionManager selection;
    private DownloadAdapter adapter;
    private DownloadHelper helper;
    private DownloadManager repository;

    /**
     * After the storage write permission request returns, the callback reloads the list. It is
     * registered at construction, as the Activity Result API requires registration before the
     * fragment starts.
     */
    private final ActivityResultLauncher<String> permissionLauncher =
            PermissionHelper.registerPermissionRequest(this, this::loadDownloads);

    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // Back leaves selection mode first. Only when selection mode is off does back reach
            // the activity.
            if (selection.isSelectionMode()) {
                selection.setSelectionMode(false);
            } else {
                // The callback disables itself before forwarding so the dispatcher does not route
                // the same press back into this callback.
                setEnabled(false);
                requireActivity().onBackPressed();
            }
        }
    };

    /**
     * Runs on the main thread after a rename succeeds. The name is read back from storage rather
     * than taken from the input, because storage may adjust it. A null mime keeps the task's
     * current type.
     */
    private void applyDownloadFile(DownloadTask task, String mime, Uri uri) {
        task.setName(StorageUtils.getFileName(requireContext(), uri));
        if (mime != null) {
            task.setMimeType(mime);
        }
        task.setUri(uri);
        repository.update(task);
        replaceItem(task, false);
    }

    /**
     * Rename is skipped when the dialog returns no value, or when the new name differs only in
     * letter case, so "A.txt" to "a.txt" counts as unchanged.
     */
    private void onRenameConfirmed(DownloadTask task, View dialogView, DialogBuilder.Result input) {
        if (ResourceUtil.isShorterThan(input.values, 1)) {
            return;
        }
        String name = input.values[0];
        // 没有变化
        if (task.getName().equalsIgnoreCase(name)) {
            return;
        }
        String extension = null;
        int lastDot = name.lastIndexOf('.');
        // A dot at index 0 (for example ".hidden") is not taken as an extension, so mime stays
        // null and the old type is kept. For "clip.mp4" the text after the dot, "mp4", is looked
        // up with the task's current MIME type passed as the second argument.
        if (lastDot > 0) {
            final String ext = name.substring(lastDot + 1);
            extension = MimeTypes.fromExtension(ext, task.getMimeType());
        }
        final String mime = extension;
        // If moveDownloadFile returns null, Maybe.fromCallable completes empty, so
        // applyDownloadFile is not called and the task stays unchanged.
        Maybe.fromCallable(() -> moveDownloadFile(task, name, mime))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Lifecycles.bindTo(getViewLifecycleOwner()))
                .subscribe(uri -> applyDownloadFile(task, mime, uri), Timber::e);
    }

    /**
     * Runs on the IO thread. Only positions whose deletion succeeded are returned, so rows that
     * failed to delete stay in the list. A finished task keeps its file unless the checkbox was
     * ticked. An unfinished task always has its partial file removed.
     */
    private int[] deleteSelectedTasks(DialogBuilder.Result input) {
        int[] selectedItems = selection.getSelectedPositions(true);
        int finalSize = 0;
        int[] finalArray = new int[selectedItems.length];
        for (final int taskIndex : selectedItems) {
            DownloadTask task = adapter.getItem(taskIndex);
            boolean deleteFile = !TaskStatus.isCompleted(task.getStatus()) || input.checked;
            if (deleteDownload(task, deleteFile)) {
                finalArray[finalSize++] = taskIndex;
            }
        }
        // Trims the buffer to the success count. For example, 3 selected with 2 deleted gives a
        // 2-element array.
        return Arrays.copyOf(finalArray, finalSize);
    }

    /**
     * Each index is removed in the order given, so a removal must not shift an index that comes
     * after it in the array.
     */
    private void removeItems(int[] indexes) {
        for (final int taskIndex : indexes) {
            tasks.remove(taskIndex);
            adapter.notifyItemRemoved(taskIndex);
        }
        // 是否空列表
        updateEmptyState(tasks.isEmpty());
        // 取消选择
        selection.setSelectionMode(false);
    }

    /**
     * Bulk delete runs off the main thread. The list is only changed in removeItems, back on the
     * main thread.
     */
    private void onDeleteSelectedConfirmed(View dialogView, DialogBuilder.Result input) {
        Single.fromCallable(() -> deleteSelectedTasks(input))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Lifecycles.bindTo(getViewLifecycleOwner()))
                .subscribe(indexes -> removeItems(indexes), Timber::e);
    }

    private Boolean deleteTask(DownloadTask task, boolean deleteFile) {
        return deleteDownload(task, deleteFile);
    }

    /**
     * The position was captured when the dialog opened. A false result leaves the row in place.
     */
    private void onTaskDeleted(int position, Boolean result) {
        if (result) {
            tasks.remove(position);
            adapter.notifyItemRemoved(position);
            updateEmptyState(tasks.isEmpty());
        }
    }

    private void onDeleteTaskConfirmed(boolean canDeleteFile, DownloadTask task, int position,
            View dialogView, DialogBuilder.Result input) {
        // Tasks whose file could not be offered for keeping (unfinished or local) always pass
        // deleteFile as true. Otherwise the checkbox decides.
        boolean deleteFile = !canDeleteFile || input.checked;
        Single.fromCallable(() -> deleteTask(task, deleteFile))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Lifecycles.bindTo(getViewLifecycleOwner()))
                .subscribe(result -> onTaskDeleted(position, result), Timber::e);
    }

    private void onAddUrlConfirmed(View dialogView, DialogBuilder.Result input) {
        // Needs both the URL (values[0]) and the file name (values[1]). Only network URLs are
        // accepted.
        if (ResourceUtil.isShorterThan(input.values, 2)) {
            return;
        }
        String url = input.values[0];
        if (!URLUtil.isNetworkUrl(url)) {
            ToastUtils.showToast(requireContext(), R.string.c5);
            return;
        }
        String name = input.values[1];
        // The default type is used when the name has no usable extension. For "song.mp3", "mp3" is
        // looked up with the default as the second argument.
        String mime = "application/octet-stream";
        int lastDot = name.lastIndexOf('.');
        if (lastDot > 0) {
            mime = MimeTypes.fromExtension(name.substring(lastDot + 1), mime);
        }
        Uri contentUri = StorageUtils.createDownloadUri(requireContext(), Environment.DIRECTORY_DOWNLOADS, name, mime);
        // The name is read back from the created URI, because storage may change it, for example
        // to avoid a clash with an existing file.
        String fileName = StorageUtils.getFileName(requireContext(), contentUri);
        // As for a redownload, a target that storage could not create adds nothing.
        if (contentUri == null || fileName == null || fileName.isEmpty()) {
            ToastUtils.showToast(requireContext(), R.string.ee);
            return;
        }
        DownloadTask task = new DownloadTask();
        task.setName(fileName);
        task.setDirectory(Environment.DIRECTORY_DOWNLOADS);
        task.setUrl(url);
        task.setNotify(true);
        task.setStatus(8);
        task.setMimeType(mime);
        task.setPriority(90);
        task.setUri(contentUri);
        // The task is started and shown only after the repository assigns a positive id. It is
        // inserted at index 0, which matches the newest-first order of loadAllDownloads.
        long id = repository.insert(task);
        task.setId(id);
        if (id > 0) {
            DownloadController.start(requireContext(), id);
            tasks.add(0, task);
            adapter.notifyItemInserted(0);
            recyclerView.scrollToPosition(0);
            // 是否空列表
            updateEmptyState(false);
        }
    }

    private void onRedownloadConfirmed(DownloadTask task, View dialogView, DialogBuilder.Result input) {
        // An existing file is deleted before a new target is created. If that delete fails,
        // nothing further happens and no message is shown.
        final boolean isDelete = StorageUtils.exists(requireContext(), task.getUri())
                ? StorageUtils.deleteUri(requireContext(), task.getUri())
                : true;
        if (isDelete) {
            Uri contentUri = StorageUtils.createDownloadUri(requireContext(),
                    task.getDirectory(), task.getName(), task.getMimeType());
            String fileName = StorageUtils.getFileName(requireContext(), contentUri);
            // The task keeps its directory and type but takes the name and URI that storage
            // actually created, and is saved before restart so the controller reads the new
            // target.
            if (contentUri != null && fileName != null && !fileName.isEmpty()) {
                task.setName(fileName);
                task.setUri(contentUri);
                repository.update(task);
                DownloadController.restart(requireContext(), task.getId());
            } else {
                ToastUtils.showToast(requireContext(), R.string.ee);
            }
        }
    }

    private void onItemMenuSelected(int position, AdapterView<?> parent, View view, int id,
            long longId) {
        final int itemId = (int) longId;
        switch (itemId) {
            case 5:
                // 打开源文件
                openSource(position);
                break;
            case 4:
                // 复制链接
                copyLink(position);
                break;
            case 3:
                // 删除记录
                showDeleteItemDialog(position);
                break;
            case 2:
                // 重新下载
                showRedownloadDialog(position);
                break;
            case 1:
                // 重命名
                showRenameDialog(position);
                break;
        }
    }

    private void copyLink(int position) {
        DownloadTask task = tasks.get(position);
        if (task.getUrl() != null && !task.getUrl().isEmpty()) {
            ToastUtils.copy(requireContext(), task.getUrl(), R.string.ms);
        }
    }

    private void refreshItem(int position) {
        adapter.notifyItemChanged(position);
    }

    /**
     * Local file tasks are removed by DownloadFiles and ignore deleteFile. System downloads are
     * handed to the helper, and the result stays true. Repository tasks delete the file only after
     * the database row is removed.
     */
    private boolean deleteDownload(DownloadTask task, boolean deleteFile) {
        boolean result = true;
        if (task instanceof LocalDownloadTask) {
            result = DownloadFiles.delete(requireContext(), task);
        } else if (task instanceof SystemDownloadTask) {
            helper.removeDownload(task.getId(), deleteFile);
        } else {
            result = repository.delete(task.getId());
            if (result) {
                if (deleteFile) {
                    StorageUtils.deleteUri(requireContext(), task.getUri());
                }
                // 延时取消通知，防止删除时正在更新通知
                recyclerView.postDelayed(() -> cancelNotification(task), 500);
            }
        }
        return result;
    }

    private void cancelNotification(DownloadTask task) {
        DownloadNotifier.getInstance(requireContext()).cancel(task.getId());
    }

    /**
     * Payload 1 requests a partial rebind for progress. rebindItem below does a full rebind.
     */
    private void updateItemProgress(int position) {
        adapter.notifyItemChanged(position, 1);
    }

    /**
     * Runs on the IO thread and merges the three sources into one new list.
     */
    private List loadAllDownloads() {
        List<DownloadTask> tasks = new ArrayList<>();
        tasks.addAll(repository.getAll());
        tasks.addAll(DownloadFiles.loadTasks(requireContext(), DownloadFiles.DEFAULT_PATH));
        tasks.addAll(helper.queryAll());
        // 按照时间和ID排序，ID越大表示越晚加入下载
        Comparator<DownloadTask> comparator = (o1, o2) -> {
            // 时间
            long result = o2.getCreatedAt() - o1.getCreatedAt();
            // 如果时间相同，比较ID
            if (result == 0) {
                result = o2.getId() - o1.getId();
            }
            return result > 0 ? 1 : result < 0 ? -1 : 0;
        };
        Collections.sort(tasks, comparator);
        return tasks;
    }

    private void rebindItem(int position) {
        adapter.notifyItemChanged(position);
    }

    /**
     * Replaces the contents of the shared list instead of the reference, because the adapter holds
     * this instance.
     */
    private void setDownloads(List data) {
        tasks.clear();
        tasks.addAll(data);
        // 是否空列表
        updateEmptyState(tasks.isEmpty());
        adapter.notifyDataSetChanged();
    }

    /**
     * Used on view creation, on each resume and after the permission result. Each call reloads
     * every source in full.
     */
    private void loadDownloads() {
        Single.fromCallable(() -> loadAllDownloads())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Lifecycles.bindTo(getViewLifecycleOwner()))
                .subscribe((data) -> setDownloads(data), Timber::e);
    }

    /**
     * The flag is read by shouldPadContent, where a missing value counts as true.
     */
    public static Bundle newArguments(boolean draggable) {
        Bundle args = new Bundle();
        args.putBoolean("draggable", draggable);
        return args;
    }

    private void updateEmptyState(boolean isEmpty) {
        // With an empty list, selection mode cannot be entered.
        selectionToggle.setEnabled(!isEmpty);
        if (isEmpty) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    private void openDownload(DownloadTask task) {
        // From API 24 on, no permission check is made. Below that, opening requires
        // AppUtils.checkPermission to pass. Unfinished tasks and null tasks are ignored.
        if (Build.VERSION.SDK_INT >= 24 || AppUtils.checkPermission(this, 0)) {
            if (task == null || !TaskStatus.isCompleted(task.getStatus())) {
                return;
            }
            if (!StorageUtils.exists(requireContext(), task.getUri())) {
                ToastUtils.showToast(requireContext(), R.string.fe);
                return;
            }
            boolean opened = false;
            // Any failure to start the view intent falls through to the fallback below.
            try {
                Intent intent = FileIntents.createOpenIntent(task);
                requireContext().startActivity(intent);
                opened = true;
            } catch (Exception ignored) {
            }
            if (!opened) {
                // A PDF with no handler is opened in the browser fragment. This needs the host
                // activity to be a Shell. Other types only show a message.
                if (Build.VERSION.SDK_INT >= 21 && "application/pdf".equals(task.getMimeType())) {
                    ((Shell) requireActivity()).getBrowserFragment().openPdf(task.getUri().toString(), task.getName());
                } else {
                    ToastUtils.showToast(requireContext(), R.string.ii);
                }
            }
        }
    }

    private void onItemClick(View view, int position) {
        // In selection mode a tap toggles that row. Otherwise it opens the file.
        if (selection.isSelectionMode()) {
            selection.toggleSelection(position);
            adapter.notifyItemChanged(position);
        } else {
            openDownload(tasks.get(position));
        }
    }

    private void showRenameDialog(int position) {
        DownloadTask task = tasks.get(position);
        // Only finished downloads can be renamed. The menu item is added under the same condition.
        if (!TaskStatus.isCompleted(task.getStatus())) {
            return;
        }
        DialogBuilder.create(requireContext())
                .setTitle(getString(R.string.jk))
                .addEditText(1, task.getName(), task.getName(), 1)
                .configureInput(1, contentView -> {
                    EditText e = (EditText) contentView;
                    e.setSelectAllOnFocus(true);
                    e.setOnFocusChangeListener((v, focused) -> {
                        if (focused) {
                            String filename = e.getText().toString();
                            int dotIndex = filename.lastIndexOf(".");
                            // On focus, a short extension is left out of the selection.
                            // "report.pdf" has its dot at 6 in length 10, 10 - 6 = 4 < 7, so
                            // "report" is selected. "notes.markdown1" gives 15 - 5 = 10, so
                            // everything is selected, as it is for names without a dot.
                            if (dotIndex != -1) {
                                if (filename.length() - dotIndex < 7) {
                                    e.setSelection(0, dotIndex);
                                } else {
                                    e.selectAll();
                                }
                            } else {
                                e.selectAll();
                            }
                        }
                    });
                })
                .setPositiveButton(android.R.string.ok, (dialogView, input) ->
                        onRenameConfirmed(task, dialogView, input))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void showDeleteDialog() {
        // Does nothing outside selection mode or with nothing selected.
        if (!selection.isSelectionMode() || selection.getSelectedCount() <= 0) {
            return;
        }
        DialogBuilder.create(requireContext())
                .setTitleRes(R.string.l)
                .setMessage(getString(R.string.hl, selection.getSelectedCount()))
                .setCheckBox(getString(R.string.hi), false)
                .setPositiveButton(android.R.string.ok, (dialogView, input) ->
                        onDeleteSelectedConfirmed(dialogView, input))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private boolean onItemLongClick(View view, int position) {
        // Returning false in selection mode leaves the long press unconsumed and shows no menu.
        if (selection.isSelectionMode()) {
            return false;
        }
        showItemMenu(view, position);
        // 显示后，已经消费，返回true
        return true;
    }

    private void showDeleteItemDialog(int position) {
        DownloadTask task = tasks.get(position);
        // The keep-or-delete-file checkbox is shown only for finished, non-local tasks. A null
        // label hides it, and the message resource changes to match.
        boolean canDeleteFile = TaskStatus.isCompleted(task.getStatus()) && !(task instanceof LocalDownloadTask);
        DialogBuilder.create(requireContext())
                .setTitleRes(R.string.l)
                .setMessageRes(canDeleteFile ? R.string.hj : R.string.hk)
                .setCheckBox(canDeleteFile ? getString(R.string.hi) : null, false)
                .setPositiveButton(android.R.string.ok, (dialogView, input) ->
                        onDeleteTaskConfirmed(canDeleteFile, task, position, dialogView, input))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void showAddUrlDialog() {
        DialogBuilder.create(requireContext())
                .setTitleRes(R.string.z)
                .addInput(0, "https://", R.string.gb, 1)
                .addInput(1, "", R.string.ff, 1)
                .setPositiveButton(R.string.o, (dialogView, input) -> onAddUrlConfirmed(dialogView, input))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void onItemActionClick(View itemView, DownloadTask task) {
        // An active task is paused. Otherwise it is resumed or started.
        if (TaskStatus.isActive(task.getStatus())) {
            DownloadController.pause(requireContext(), task.getId());
        } else {
            // If the target file is gone, a new target is created and saved before starting. If
            // that fails, a message is shown and the task is not started.
            if (!StorageUtils.exists(requireContext(), task.getUri())) {
                Uri contentUri = StorageUtils.createDownloadUri(requireContext(),
                        task.getDirectory(), task.getName(), task.getMimeType());
                String fileName = StorageUtils.getFileName(requireContext(), contentUri);
                if (contentUri != null && fileName != null && !fileName.isEmpty()) {
                    task.setName(fileName);
                    task.setUri(contentUri);
                    repository.update(task);
                } else {
                    ToastUtils.showToast(requireContext(), R.string.ee);
                    return;
                }
            }
            DownloadController.start(requireContext(), task.getId());
        }
    }

    private void showRedownloadDialog(int position) {
        DownloadTask task = tasks.get(position);
        DialogBuilder.create(requireContext())
                .setTitleRes(R.string.a9)
                .setMessage(getString(R.string.ht, task.getName()))
                .setPositiveButton(android.R.string.ok, (dialogView, input) ->
                        onRedownloadConfirmed(task, dialogView, input))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void updateActionButtons(boolean selecting) {
        deleteButton.setVisibility(selecting ? View.VISIBLE : View.GONE);
        selectAllButton.setVisibility(selecting ? View.VISIBLE : View.GONE);
        addButton.setVisibility(selecting ? View.GONE : View.VISIBLE);
    }

    /**
     * Selection is tracked by position only, and the task argument is unused.
     */
    private boolean isItemSelected(int position, DownloadTask task) {
        return selection.isSelected(position);
    }

    private void openSource(int position) {
        // Returns quietly when AppUtils.checkPermission fails.
        if (!AppUtils.checkPermission(this, 2)) {
            return;
        }
        DownloadTask task = tasks.get(position);
        boolean opened = FileIntents.openFileLocation(requireContext(), task.getUri(), task.getMimeType());
        // If the file's location cannot be opened, the source URL is opened instead, when there is
        // one.
        if (!opened) {
            // 文件位置无法打开，尝试打开链接
            if (task.getUrl() != null && !task.getUrl().isEmpty()) {
                FileIntents.openUrl(requireContext(), task.getUrl());
            }
        }
    }

    private void showItemMenu(View anchor, int position) {
        List<DialogBuilder.MenuItem> items = new ArrayList<>();
        DownloadTask task = tasks.get(position);
        int status = task.getStatus();
        // The menu order is rename, redownload, copy link, open source, delete. Rename needs a
        // finished task. Redownload needs an inactive repository task, not a system or local one.
        // Copy link needs a non-empty URL.
        if (TaskStatus.isCompleted(status)) {
            items.add(new DialogBuilder.MenuItem(1, getString(R.string.jk)));
        }
        if (!TaskStatus.isActive(status) && !(task instanceof SystemDownloadTask) &&
                !(task instanceof LocalDownloadTask)) {
            items.add(new DialogBuilder.MenuItem(2, getString(R.string.a9)));
        }
        if (task.getUrl() != null && !task.getUrl().isEmpty()) {
            items.add(new DialogBuilder.MenuItem(4, getString(R.string.i)));
        }
        items.add(new DialogBuilder.MenuItem(5, getString(R.string.ae)));
        items.add(new DialogBuilder.MenuItem(3, getString(R.string.l)));
        DialogBuilder.create(requireContext())
                .setMenuItems(items, (parent, view, id,
                        longId) -> onItemMenuSelected(position, parent, view, id, longId))
                .showAsPopup(anchor);
    }

    private void toggleSelectionMode(View view) {
        selection.setSelectionMode(!selection.isSelectionMode());
    }

    /**
     * Toggles between all selected and none. With 5 rows, 5 selected deselects all, while 3
     * selected selects all 5. Every row is then rebound to show its new state.
     */
    private void selectAll(View view) {
        int size = adapter.getItemCount();
        if (size == 0) {
            return;
        }
        int total = size + 0;
        if (total == selection.getSelectedCount()) {
            selection.deselectRange(0, size);
        } else {
            selection.selectRange(0, size);
        }
        adapter.notifyItemRangeChanged(0, total);
    }

    private void onDeleteClick(View view) {
        showDeleteDialog();
    }

    private void onAddClick(View view) {
        showAddUrlDialog();
    }

    /**
     * Called on the IO thread from onRenameConfirmed. It returns the new URI, or null to leave the
     * task as is.
     */
    private Uri moveDownloadFile(DownloadTask task, String name, String mime) {
        return StorageUtils.rename(requireContext(), task.getUri(), task.getDirectory(), name, mime);
    }

    @Override
    public void onTaskStateChanged(DownloadTask task, int oldState, int newState) {
        replaceItem(task, false);
    }

    @Override
    public void onTaskProgress(DownloadTask task, long current, long total) {
        replaceItem(task, true);
    }

    /**
     * Handles repository callbacks. System tasks are skipped in the id search because their ids
     * come from the helper, so an equal id there is a different task. Those rows are refreshed by
     * updateDownloadItem.
     */
    private void replaceItem(DownloadTask task, boolean progress) {
        if (task == null || recyclerView == null || adapter == null) {
            return;
        }
        // 寻找此任务对应的position
        int position = -1;
        final int itemCount = tasks.size();
        for (int i = 0; i < itemCount; i++) {
            if (tasks.get(i) instanceof SystemDownloadTask) {
                continue;
            }
            if (tasks.get(i).getId() == task.getId()) {
                position = i;
                break;
            }
        }
        // 没有显示，可能是更新时间晚
        if (position == -1) {
            return;
        }
        final int targetPosition = position;
        // The row holds the task object received from the callback. The notify is posted so the
        // adapter is told on the main thread.
        tasks.set(position, task);
        recyclerView.post(() -> {
            if (progress) {
                updateItemProgress(targetPosition);
            } else {
                rebindItem(targetPosition);
            }
        });
    }

    /**
     * Handles helper events for system downloads only. It matches rows by both type and id, then
     * re-queries the helper for fresh state. If the download no longer exists, the row is left as
     * is.
     */
    private void updateDownloadItem(long id) {
        if (adapter == null) {
            return;
        }
        int position = -1;
        final int itemCount = tasks.size();
        for (int i = 0; i < itemCount; i++) {
            if (!(tasks.get(i) instanceof SystemDownloadTask) ||
                    tasks.get(i).getId() != id) {
                continue;
            }
            position = i;
            break;
        }
        // 没有显示，可能是更新时间晚
        if (position == -1) {
            return;
        }
        SystemDownloadTask task = (SystemDownloadTask) helper.queryById(id);
        if (task == null) {
            return;
        }
        tasks.set(position, task);
        final int targetPosition = position;
        recyclerView.post(() -> refreshItem(targetPosition));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners added here are removed in onPause, so they stay paired.
        repository.addListener(this);
        repository.addCallback(this);
        // 这里总是读取全部数据！！！
        loadDownloads();
    }

    @Override
    public void onPause() {
        repository.removeListener(this);
        repository.removeCallback(this);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Pairs with the register call in onViewCreated, so a recreated view registers a fresh
        // helper.
        helper.unregister(requireContext());
        super.onDestroyView();
    }

    @Override
    protected boolean shouldPadContent() {
        // Content is padded when there are no arguments, or when "draggable" is true or missing.
        return getArguments() == null || getArguments().getBoolean("draggable", true);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.w, container, false);
    }

    @Override
    protected void onConfigureTitleBar(TitleBar titleBar) {
        super.onConfigureTitleBar(titleBar);
        TitleBarHelper.setTitle(titleBar, getString(R.string.p));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Bound to the view lifecycle owner, so the callback is removed when the view is
        // destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backCallback);
        recyclerView = view.findViewById(R.id.dd);
        emptyView = view.findViewById(R.id.eu);
        selectionToggle = view.findViewById(R.id.et);
        deleteButton = view.findViewById(R.id.eq);
        selectAllButton = view.findViewById(R.id.fe);
        addButton = view.findViewById(R.id.fb);
        // The helper's changes and completions both go through updateDownloadItem.
        helper = new DownloadHelper(requireContext(), new DownloadHelper.DownloadListener() {
            @Override
            public void onDownloadChanged(long id) {
                updateDownloadItem(id);
            }

            @Override
            public void onDownloadComplete(long id) {
                updateDownloadItem(id);
            }
        });
        // 订阅观察者
        helper.register(requireContext());
        // The repository must be set before loadDownloads below and before onResume adds listeners
        // to it.
        repository = DownloadManagers.get(requireContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setEdgeEffectFactory(new SpringEdgeEffectFactory());
        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        // A change duration of 0 removes the change animation, so frequent progress notifications
        // do not animate each row.
        animator.setChangeDuration(0);
        recyclerView.setItemAnimator(animator);
        tasks = new ArrayList<>();
        selection = new SelectionManager();
        selection.setListener(new SelectionManager.SelectionListener() {
            @Override
            public void onSelectionModeChanged(boolean active) {
                // Switching mode rebinds every row so selection indicators appear or disappear.
                // Entering the mode also refreshes the counter-based buttons right away.
                adapter.setSelectionMode(active);
                adapter.notifyDataSetChanged();
                selectionToggle.setText(getString(active ? R.string.e6 : R.string.q));
                updateActionButtons(active);
                if (active) {
                    onSelectedCountChanged(selection.getSelectedCount());
                }
            }

            @Override
            public void onSelectedCountChanged(int count) {
                // "All selected" needs a non-empty list whose size equals the count. For example,
                // 4 rows with count 4 switches the label. The delete button is enabled and
                // activated only when the count is above zero.
                boolean allSelected = adapter.getItemCount() > 0 && adapter.getItemCount() == count;
                selectAllButton.setText(allSelected ? getString(R.string.c4)
                        : getString(R.string.kj));
                deleteButton.setEnabled(count > 0);
                deleteButton.setActivated(count > 0);
                deleteButton.setText(count == 0 ? getString(R.string.l)
                        : getString(R.string.dg, count));
            }
        });
        // The adapter reads the shared tasks list and asks isItemSelected for each row's state.
        adapter = new DownloadAdapter(tasks);
        adapter.setOnItemClickListener((itemView, position) -> onItemClick(itemView, position));
        adapter.setOnItemLongClickListener((itemView, position) -> onItemLongClick(itemView, position));
        adapter.setOnActionClickListener((itemView, task) -> onItemActionClick(itemView, task));
        adapter.setSelectionFilter((position, task) -> isItemSelected(position, task));
        recyclerView.setAdapter(adapter);
        // The first load happens here. The write permission result, when requested, triggers
        // another load.
        loadDownloads();
        // Write permission is requested only below Android Q and only when it is not granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // 判断是否需要请求写权限
            int code = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (code != PackageManager.PERMISSION_GRANTED) {
                permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
        selectionToggle.setOnClickListener(this::toggleSelectionMode);
        selectAllButton.setOnClickListener(this::selectAll);
        deleteButton.setOnClickListener(this::onDeleteClick);
        addButton.setOnClickListener(this::onAddClick);
    }
}
