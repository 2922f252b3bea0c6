/*
 * Holds the state behind a list screen of saved records, history and offline pages. It loads each
 * of these from DataStore on the io scheduler and publishes the results to LiveData on the main
 * thread. The folder listing lives in allRecords: it is sorted by the FileSorter built from the
 * persisted sort mode, and index-based helpers edit it in place before changes are written back.
 * History is paged into recordData, with loadedCount as the storage offset for the next page.
 * Opened URLs collect in entries, and one-shot events tell the screen to reload, to change, or to
 * open a PDF address.
 */
package mark.via.bookmark2;

import androidx.core.util.Pair;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import mark.via.base.SingleLiveEvent;
import mark.via.bookmarks.UrlItem;
import mark.via.util.BackgroundTaskRunner;
import mark.via.filelist.FileSorter;
import mark.via.common.widget.FileItemComparator;
import mark.via.data.importer.RecordImporter;
import mark.via.backup2.AppConfig;
import mark.via.model.HistoryItem;
import mark.via.model.OfflinePage;
import mark.via.data.DataStore;
import app.picker.DataChecker;

import timber.log.Timber;

public class RecordViewModel extends ViewModel {
    private final DataStore repository;
    private final AppConfig settings;
    /**
     * URLs the user chose to open, filled by addEntry and handed out as-is through getEntries.
     */
    private final List<UrlItem> entries = new ArrayList<>();

    private final SingleLiveEvent<Integer> countData = new SingleLiveEvent<>();
    LiveData<Integer> count = countData;

    private final SingleLiveEvent<Void> reloadData = new SingleLiveEvent<>();
    LiveData<Void> reload = reloadData;

    private final SingleLiveEvent<Void> changeData = new SingleLiveEvent<>();
    LiveData<Void> change = changeData;

    private final MutableLiveData<Integer> pageData = new MutableLiveData<>();
    LiveData<Integer> page = pageData;

    private final SingleLiveEvent<String> titleData = new SingleLiveEvent<>();
    LiveData<String> title = titleData;

    private final MutableLiveData<List<OfflinePage>> itemData = new MutableLiveData<>();
    LiveData<List<OfflinePage>> items = itemData;

    LiveData<Boolean> itemsEmpty = Transformations.map(itemData, List::isEmpty);

    private final MutableLiveData<List<HistoryItem>> recordData = new MutableLiveData<>();
    LiveData<List<HistoryItem>> records = recordData;

    LiveData<Boolean> recordsEmpty = Transformations.map(recordData, List::isEmpty);

    /**
     * Storage offset passed to listRange for the next history page; it is kept equal to the number
     * of history rows already shown.
     */
    private int loadedCount = 0;

    private MutableLiveData<Boolean> loadingData = new MutableLiveData<>();
    LiveData<Boolean> loading = loadingData;

    /**
     * Current sort mode; 0 keeps storage order, 2 disables dragging, and any other value makes
     * moveItem mirror positions.
     */
    private int sortMode;
    private FileSorter sorter;
    /**
     * Folder whose records are shown; reloadCurrent and reorderRecords both use it.
     */
    private String keyword = "";
    /**
     * Number of leading records in the current listing whose isFolder() is true, as counted by
     * countUnread.
     */
    private int unreadCount;

    private final MutableLiveData<List<HistoryItem>> allRecords = new MutableLiveData<>();
    LiveData<List<HistoryItem>> allRecordsLive = allRecords;
    LiveData<Boolean> allEmpty = Transformations.map(allRecords, List::isEmpty);

    private final SingleLiveEvent<Integer> reloadCount = new SingleLiveEvent<>();
    LiveData<Integer> reloadCountLive = reloadCount;

    private final MutableLiveData<String> queryData = new MutableLiveData<>();
    LiveData<String> query = queryData;

    public RecordViewModel(DataStore repository, AppConfig settings) {
        this.repository = repository;
        this.settings = settings;
        // Must run before any load, since onRecordsLoaded sorts with the sorter created here.
        initSorter();
    }

    public void postPageCount(int total) {
        pageData.setValue(total);
    }

    public HistoryItem getRecord(int id) {
        List<HistoryItem> list = allRecords.getValue();
        // Out-of-range or not-yet-loaded positions yield null rather than throwing.
        if (list == null || id < 0 || id >= list.size()) {
            return null;
        }
        return list.get(id);
    }

    public void deleteRecord(int id) {
        repository.deleteBookmark(id);
        DataChecker.getInstance().check(2);
    }

    public int getCount() {
        return allRecords.getValue() == null ? 0 : allRecords.getValue().size();
    }

    public void moveRecords(int[] indexes, final String folder) {
        List<HistoryItem> list = allRecords.getValue();
        if (list == null) return;
        // Wrapping the array in an outer array makes the stream emit exactly once, so the batch is
        // built and saved as one list.
        Observable.fromArray(new int[][]{indexes})
            .map(array -> {
                List<HistoryItem> group = new ArrayList<>();
                for (int i : indexes) {
                    if (i >= 0 && i < list.size()) {
                        HistoryItem entry = list.get(i);
                        // The in-memory entries are changed in place, so the listing shows the new
                        // folder even before the save and reload finish.
                        entry.setFolder(folder);
                        group.add(entry);
                    }
                }
                return group;
            })
            .doOnNext(repository::saveBookmarks)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onBatchDone, Timber::e);
    }

    HistoryItem removeRecordAt(int index) {
        List<HistoryItem> list = allRecords.getValue();
        return list != null && index >= 0 && index < list.size() ? list.remove(index) : null;
    }

    public String getKeyword() {
        return keyword;
    }

    public boolean deleteRecords(int[] indexes) {
        List<HistoryItem> list = allRecords.getValue();
        if (list == null) return false;
        boolean changed = false;
        for (int index : indexes) {
            // Each index is removed in turn from the same list, so every later index refers to
            // positions after the earlier removals.
            HistoryItem entry = list.remove(index);
            repository.deleteBookmark(entry.getId());
            changed = true;
        }
        if (changed) {
            DataChecker.getInstance().check(2);
            // Setting the same list again notifies observers of allRecords and of allEmpty.
            allRecords.setValue(list);
        }
        return changed;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    HistoryItem removeHistoryAt(int i) {
        List<HistoryItem> list = recordData.getValue();
        if (list == null || i < 0 || i >= list.size()) {
            return null;
        }
        // One fewer history row is shown, so the next page's storage offset drops by one to match.
        loadedCount--;
        if (list.size() == 1) {
            // The caller stops at null, so the row is deleted from storage here.
            deleteHistoryAsync(list.get(i).getId());
            list.clear();
            recordData.setValue(list);
            return null;
        }
        // With more than one row left, only the in-memory row is removed and returned; the caller
        // handles storage.
        return list.remove(i);
    }

    String getUrlAt(int i) {
        List<HistoryItem> list = recordData.getValue();
        if (list == null || i < 0 || i >= list.size()) {
            return null;
        }
        return list.get(i).getUrl();
    }

    OfflinePage removeItemAt(int i) {
        List<OfflinePage> list = itemData.getValue();
        if (list == null || i < 0 || i >= list.size()) {
            return null;
        }
        return list.remove(i);
    }

    public List<UrlItem> getEntries() {
        return entries;
    }

    public void search(String keyword) {
        searchWith(keyword, this.keyword);
    }

    public int getMode() {
        return sortMode;
    }

    public void searchWith(String keyword, String folder) {
        // An empty or null query cancels the search and shows the current folder again.
        if (keyword == null || keyword.isEmpty()) {
            reloadCurrent();
            return;
        }
        if (folder == null) {
            folder = "";
        }
        // The folder, not the search text, is stored, so a later reloadCurrent returns to that
        // folder.
        this.keyword = folder;
        queryData.setValue(folder);
        String fd = folder;
        Single.fromCallable(() -> searchRecords(keyword, fd))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSearchDone, Timber::e);
    }

    public void importRecords(InputStream stream) {
        Maybe.fromCallable(() -> RecordImporter.importFrom(stream))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCountChanged, Timber::e);
    }

    void filterRecords(String str) {
        // Clearing the filter restarts paging from offset 0 with an empty list.
        if (str == null || str.isEmpty()) {
            loadedCount = 0;
            recordData.setValue(new ArrayList<>());
            loadNextPage();
            return;
        }
        // A non-empty filter replaces the history list with up to 1024 matches instead of paging.
        Single.fromCallable(() -> searchHistory(str))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSuggestionsLoaded, Timber::e);
    }

    void openItemAt(int pos, int newTab) {
        List<OfflinePage> list = itemData.getValue();
        if (list == null || pos < 0 || pos >= list.size()) {
            return;
        }
        String uri = list.get(pos).getFileUri();
        // PDF pages are sent through the title event; any other page is queued as a URL to open.
        if (list.get(pos).isPdf()) {
            titleData.setValue(uri);
        } else {
            addAndNotify(uri, newTab);
        }
    }

    void openRecordAt(int pos, int newTab) {
        List<HistoryItem> list = recordData.getValue();
        if (list == null || pos < 0 || pos >= list.size()) {
            return;
        }
        String url = list.get(pos).getUrl();
        addAndNotify(url, newTab);
    }

    void loadCountFor(long folderId) {
        Single.fromCallable(() -> queryCountAt(folderId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCountLoaded, Timber::e);
    }

    Single<List<Pair<Long, Integer>>> loadDailyCounts() {
        return Single.fromCallable(repository::getCounts)
                .map(list -> {
                    // Converts the zone's current offset, DST included, from milliseconds to
                    // seconds.
                    long ofs = Calendar.getInstance().getTimeZone().getOffset(System.currentTimeMillis()) / 1000;
                    // Floors the current time to local midnight in epoch seconds. For example,
                    // with offset 28800 and now 100000: 100000+28800=128800, /86400=1,
                    // *86400=86400, -28800=57600.
                    long now = System.currentTimeMillis();
                    now /= 1000L;
                    now += ofs;
                    now /= 86400L;
                    now *= 86400L;
                    now -= ofs;
                    int[] counters = new int[5];
                    // Requires a non-empty list; an empty one throws and the Single fails.
                    counters[0] = list.get(0).second;
                    // Index 0 keeps the first entry; 1-4 sum the later entries since today, yesterday, six days ago and ever.
                    long[] sums = new long[5];
                    sums[0] = list.get(0).first;
                    sums[1] = now;
                    sums[2] = now - 86400L;
                    // 518400 is six days of seconds, so this bucket starts at midnight six days
                    // before today.
                    sums[3] = now - 518400L;
                    sums[4] = 0L;
                    // Entry 0 is skipped; each later entry adds its count to every bucket whose
                    // start it reaches, so one from today counts in buckets 1 through 4.
                    for (int k = 1, size = list.size(); k < size; k++) {
                        for (int i = 1; i < 5; i++) {
                            if (list.get(k).first >= sums[i]) {
                                int n = counters[i];
                                n += list.get(k).second;
                                counters[i] = n;
                            }
                        }
                    }
                    List<Pair<Long, Integer>> result = new ArrayList<>();
                    for (int i = 0; i < 5; i++) {
                        result.add(new Pair<>(sums[i], counters[i]));
                    }
                    return result;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    void loadOfflinePages() {
        Single.fromCallable(repository::getOfflinePages)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onItemsLoaded, Timber::e);
    }

    public int saveRecord(HistoryItem tag) {
        DataChecker.getInstance().check(2);
        return repository.insertBookmark(tag);
    }

    void loadNextPage() {
        loadPage(120);
    }

    public void insertRecord(int index, HistoryItem r) {
        List<HistoryItem> list = allRecords.getValue();
        // An index equal to size appends; any other out-of-range index is ignored.
        if (list != null && index >= 0 && index <= list.size()) {
            list.add(index, r);
        }
    }

    void loadPage(int pageSize) {
        Single.fromCallable(() -> loadItems(pageSize))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> onPageLoaded(pageSize, list), Timber::e);
    }

    public void reloadCurrent() {
        loadByTitle(keyword);
    }

    private List loadItems(final int pageSize) {
        // Reads pageSize rows starting after the rows already loaded.
        return repository.listRange(loadedCount, pageSize);
    }

    void insertItem(int index, OfflinePage r) {
        List<OfflinePage> list = itemData.getValue();
        if (list != null && index >= 0 && index <= list.size()) {
            list.add(index, r);
        }
    }

    public void moveItem(int from, int to) {
        if (from == to || sortMode == 2) {
            return;
        }
        if (sortMode != 0) {
            // In reversed modes, positions are mirrored within the non-leading part. With a count
            // of 10 and 2 leading entries, position 0 becomes 7.
            from = getCount() - getUnreadCount() - 1 - from;
        }
        if (sortMode != 0) {
            to = getCount() - getUnreadCount() - 1 - to;
        }
        int fi = from;
        int ti = to;
        // The reorder runs off the main thread with the mirrored storage positions, captured as
        // effectively final copies.
        BackgroundTaskRunner.execute(() -> reorderRecords(fi, ti));
    }

    public void swapRecords(int from, int to) {
        List<HistoryItem> list = allRecords.getValue();
        if (list == null) return;
        // Unlike the other index helpers, this one does no bounds check, so a bad index throws.
        HistoryItem r = list.remove(from);
        list.add(to, r);
        DataChecker.getInstance().check(2);
    }

    public boolean addToHomePage(HistoryItem tag) {
        DataChecker.getInstance().checkAll(1, 13);
        return repository.insertEntry(tag) > 0;
    }

    void addAndNotify(String u, int newTab) {
        if (u == null || u.isEmpty()) return;
        // Code 2 fires the change event; any other code fires the reload event.
        addEntry(u, newTab);
        (newTab != 2 ? reloadData : changeData).setNull();
    }

    void deleteHistoryAsync(final int id) {
        BackgroundTaskRunner.execute(() -> deleteHistory(id));
    }

    private void addEntry(String url, int newTab) {
        UrlItem entry = new UrlItem(url, newTab);
        // If an equal entry already exists, only its mode is updated, so no second copy is added.
        int index = entries.indexOf(entry);
        if (index >= 0) {
            entries.get(index).setMode(newTab);
        } else {
            entries.add(entry);
        }
    }

    public void setSortMode(int mode) {
        sortMode = mode;
        settings.setSortMode(mode);
        // The listing reloads only when the sorter reports that its order changed; the mode is
        // persisted either way.
        if (sorter.setSortMode(mode)) {
            reloadCurrent();
        }
        DataChecker.getInstance().check(2);
    }

    public void loadByTitle(String keyword) {
        this.keyword = keyword;
        queryData.setValue(keyword);
        Single.just(keyword)
                .map(t -> listFolder(keyword, t))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onRecordsLoaded, Timber::e);
    }

    private List<HistoryItem> listFolder(String q, String t) {
        return repository.listFolderEntries(q);
    }

    private void deleteHistory(final int id) {
        repository.deleteHistoryById(id);
    }

    private void onCountChanged(Integer resultCount) {
        DataChecker.getInstance().check(2);
        // A positive import count means rows were added, so the current folder is reloaded; the
        // count is emitted even when it is zero.
        if (resultCount > 0) {
            reloadCurrent();
        }
        reloadCount.setValue(resultCount);
    }

    private Integer queryCountAt(long id) {
        return repository.lookupIndex(id);
    }

    private void countUnread(List<HistoryItem> list) {
        int unread = 0;
        for (HistoryItem record : list) {
            // Counting stops at the first entry that is not a folder, so only a leading run is
            // counted.
            if (!record.isFolder()) {
                break;
            }
            unread++;
        }
        unreadCount = unread;
    }

    private void onCountLoaded(Integer result) {
        // Restarts history paging from offset 0.
        loadedCount = 0;
        recordData.setValue(new ArrayList<>());
        loadingData.setValue(false);
        // The first page reaches 20 rows past the looked-up value: 300 loads 320 rows, while 50
        // still loads the default 120.
        loadPage(Math.max(120, result + 20));
    }

    private void onSuggestionsLoaded(List result) {
        loadingData.setValue(false);
        recordData.setValue(result);
    }

    private void onItemsLoaded(List result) {
        itemData.setValue(result);
    }

    private void onBatchDone(List result) {
        reloadCurrent();
    }

    private void onSearchDone(List result) {
        Collections.sort(result, new FileItemComparator());
        allRecords.setValue(result);
        // Search results are not counted for leading folders, so moveItem mirrors against the full
        // count.
        unreadCount = 0;
    }

    private List searchRecords(String keyword, String folder) {
        return repository.searchByKeyword(keyword, folder, 0);
    }

    private void onRecordsLoaded(List result) {
        Collections.sort(result, sorter);
        allRecords.setValue(result);
        countUnread(result);
    }

    private void onPageLoaded(int pageSize, List result) {
        if (result.isEmpty()) {
            // An empty page still turns a null list into an empty one, so recordsEmpty can emit
            // true.
            if (recordData.getValue() == null) {
                recordData.setValue(new ArrayList<>());
            }
            loadingData.setValue(false);
        } else {
            List<HistoryItem> list = new ArrayList<>();
            if (recordData.getValue() != null) {
                list.addAll(recordData.getValue());
            }
            list.addAll(result);
            // The offset follows the rows actually shown, not the requested page size.
            loadedCount = list.size();
            recordData.setValue(list);
            // A full page, such as 120 of 120, leaves loading true because more may follow; a
            // short page, such as 50, ends it.
            loadingData.setValue(result.size() >= pageSize);
        }
    }

    private void reorderRecords(int from, int to) {
        repository.reorderBookmarks(keyword, from, to);
    }

    private List searchHistory(String str) {
        return repository.searchHistory(str, 1024);
    }

    void initSorter() {
        sortMode = settings.getSortMode();
        sorter = FileSorter.create(sortMode);
    }
}
