/*
 * Construction only stores the seven DAOs and then queues one background load: add-on rules first,
 * then site settings. Each part takes the lock on its own. When the site-setting store is empty,
 * loading falls back to a one-time import. The imported data is written back, so the next load
 * reads it from storage.
 */
package mark.via.data;

import android.database.Cursor;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.browser.util.UrlUtils;
import timber.log.Timber;
import mark.via.util.BackgroundTaskRunner;
import mark.via.util.UrlWildcard;
import mark.via.addon.store.AddonDao;
import mark.via.bookmark.dao.BookmarkDao;
import mark.via.conf.ConfDao;
import mark.via.conf.SiteSettingImporter;
import mark.via.data.dao.folder.FavoriteStore;
import mark.via.data.dao.history.HistoryStore;
import mark.via.offline.scan.PageScanner;
import mark.via.settings.SettingsDao;
import mark.via.model.AddonItem;
import mark.via.model.ConfigValue;
import mark.via.model.HistoryItem;
import mark.via.model.OfflinePage;
import mark.via.model.ScriptMeta;
import mark.via.viewmodel.AppHolder;

/**
 * Keeps rules, persisted site settings and temporary per-url settings in memory. Every other call
 * goes straight to one of the DAOs. Rules and persisted site settings are read and reloaded under
 * this object's lock, so a reader on another thread never sees them half reloaded.
 */
public class DataStoreImpl implements DataStore {

    private final BookmarkDao bookmarkStore;
    private final HistoryStore historyStore;
    private final FavoriteStore folderStore;
    private final AddonDao ruleStore;
    private final ConfDao siteSettingStore;
    /**
     * Used only by getOfflinePages, which returns its scan result unchanged.
     */
    private final PageScanner changeLogStore;
    /**
     * Never read here; getSettingsStore simply hands it out.
     */
    private final SettingsDao filterStore;

    /**
     * Rebuilt only by reloadAddons. resolveAddonCode reads nothing else, so stored rule changes take
     * effect only after a reload.
     */
    private final List<ScriptMeta> rules = new ArrayList<>();
    /**
     * Cache of persisted site settings, keyed by the exact url string callers pass. putSiteSetting
     * and removeSiteSetting change this map and the store together.
     */
    private final HashMap<String, ConfigValue> siteSettings = new HashMap<>();
    /**
     * Overrides held only in memory. getSiteSetting checks them before the persisted map, so a
     * temporary value hides a stored one for the same url.
     */
    private final HashMap<String, ConfigValue> tempSettings = new HashMap<>();

    public DataStoreImpl(
            BookmarkDao bookmarkStore,
            HistoryStore historyStore,
            FavoriteStore folderStore,
            AddonDao ruleStore,
            ConfDao siteSettingStore,
            PageScanner changeLogStore,
            SettingsDao filterStore) {
        this.bookmarkStore = bookmarkStore;
        this.historyStore = historyStore;
        this.folderStore = folderStore;
        this.ruleStore = ruleStore;
        this.siteSettingStore = siteSettingStore;
        this.changeLogStore = changeLogStore;
        this.filterStore = filterStore;

        // Until loadAsync has run, resolveAddonCode sees no rules and getSiteSetting returns empty
        // values.
        BackgroundTaskRunner.execute(this::loadAsync);
    }


    private void loadAsync() {
        reloadAddons();
        loadSiteSettings();
    }

    @Override
    public List<HistoryItem> getBookmarksByFolder(String keyword) {
        return bookmarkStore.getBookmarksByFolder(keyword);
    }

    @Override
    public synchronized void removeSiteSetting(String url) {
        // The store row is deleted only when the url was in the cache. A url that was never cached
        // leaves storage untouched.
        if (siteSettings.remove(url) != null) {
            siteSettingStore.deleteByDomain(url);
        }
    }

    @Override
    public List<HistoryItem> getAllEntries() {
        return bookmarkStore.getAllBookmarks();
    }

    @Override
    public void saveEntries(List<HistoryItem> entries) {
        folderStore.saveEntries(entries);
    }

    @Override
    public boolean reorderBookmarks(String url, int limit, int offset) {
        return bookmarkStore.reorderBookmarks(url, limit, offset);
    }

    @Override
    public HistoryItem findEntry(String url) {
        return bookmarkStore.findBookmarkByUrl(url);
    }

    @Override
    public List<HistoryItem> listRecentHistory(int limit) {
        return historyStore.listRecent(limit);
    }

    @Override
    public List<HistoryItem> searchHistory(String keyword, int limit) {
        return historyStore.search(keyword, limit);
    }

    @Override
    public boolean updateAddon(AddonItem item) {
        return ruleStore.update(item);
    }

    @Override
    public HistoryItem getFavorite(int id) {
        return folderStore.getById(id);
    }

    @Override
    public List<AddonItem> getAddons() {
        return ruleStore.getAll();
    }

    @Override
    public List<HistoryItem> listFolderEntries(String host) {
        return bookmarkStore.listFolderEntries(host);
    }

    @Override
    public void clearHistory() {
        historyStore.reset();
    }

    @Override
    public int insertAddon(AddonItem item) {
        return ruleStore.insert(item);
    }

    @Override
    public List<HistoryItem> searchBookmarks(String keyword, int order) {
        // No folder name is given. The second argument arrives as the third argument of
        // bookmarkStore.searchBookmarks.
        return searchByKeyword(keyword, null, order);
    }

    @Override
    public void swapOrder(int fromId, int toId) {
        folderStore.swapOrder(fromId, toId);
    }

    @Override
    public synchronized HashMap<String, ConfigValue> getSiteSettings() {
        // The returned map is the live cache, so changes a caller makes to it change what
        // getSiteSetting returns.
        loadSiteSettings();
        return siteSettings;
    }

    @Override
    public synchronized List<String> getSiteSettingKeys() {
        // The copy is sorted on its own, so the cached map's order is never relied on.
        ArrayList<String> result = new ArrayList<>(siteSettings.keySet());
        Collections.sort(result);
        return result;
    }

    @Override
    public synchronized String resolveAddonCode(String url) {
        // An empty rule list returns before any host parsing; this is the case until the
        // background load has finished.
        if (url == null || url.isEmpty() || rules.isEmpty()) {
            return null;
        }

        String domain = UrlUtils.getHost(url, false);
        // One slot per rule is enough because the break below adds at most one id per rule.
        int[] orderedIds = new int[rules.size()];
        int index = 0;

        for (ScriptMeta rule : rules) {
            for (String pattern : rule.getPatterns()) {
                if (pattern == null || pattern.isEmpty()) {
                    continue;
                }

                // A rule matches on the pattern "*", on a pattern equal to the host string taken
                // from the url, or on a wildcard match against the full url.
                if ("*".equals(pattern) || pattern.equals(domain) || UrlWildcard.matches(pattern, url)) {
                    orderedIds[index++] = rule.getId();
                    // Stops at the first matching pattern, so a rule with several matching
                    // patterns still adds its id once.
                    break;
                }
            }
        }

        if (index == 0) {
            return null;
        }

        // Only the filled slots are sent. For example, with five rules of which the first and
        // fourth match, a two-element array in rule order is passed.
        return ruleStore.getCodes(Arrays.copyOf(orderedIds, index));
    }

    @Override
    public SettingsDao getSettingsStore() {
        return filterStore;
    }

    @Override
    public void removeTempSetting(String url) {
        // A blank url is ignored rather than removed.
        if (url == null || url.isEmpty()) {
            return;
        }

        tempSettings.remove(url);
    }


    @Override
    public synchronized void reloadAddons() {
        // The list is cleared and refilled in place, because the field is final and resolveAddonCode
        // reads this same object.
        rules.clear();
        rules.addAll(ruleStore.getEnabledPatterns());
    }

    @Override
    public List<String> getFolderNames() {
        return bookmarkStore.getFolderNames();
    }

    @Override
    public synchronized boolean importSiteSettings(HashMap<String, ConfigValue> data) {
        // Storage is written first and the whole cache is then reloaded from it. The result only
        // reports whether the input had entries; it does not reflect what the store did with them.
        siteSettingStore.saveAll(data);
        loadSiteSettings();
        return data.size() > 0;
    }

    @Override
    public synchronized ConfigValue getSiteSetting(String url) {
        if (url == null || url.isEmpty()) {
            // A new empty value is returned instead of null, so callers need no null check.
            // Changes to it are never stored.
            return new ConfigValue();
        }

        ConfigValue temp = tempSettings.get(url);
        if (temp != null) {
            return temp;
        }

        ConfigValue persisted = siteSettings.get(url);
        if (persisted != null) {
            return persisted;
        }

        return new ConfigValue();
    }

    @Override
    public void deleteAddonByOid(int id) {
        ruleStore.deleteByOid(id);
    }

    @Override
    public int lookupIndex(long key) {
        return historyStore.lookupIndex(key);
    }

    @Override
    public boolean deleteBookmarkFolder(String url) {
        return bookmarkStore.deleteFolder(url);
    }

    @Override
    public int insertEntry(HistoryItem entry) {

        return folderStore.insertEntry(entry);
    }

    @Override
    public void renameFolder(String oldName, String newName) {
        bookmarkStore.renameFolder(oldName, newName);
    }

    @Override
    public boolean isAddonInstalled(int id) {
        return ruleStore.existsByOid(id);
    }

    @Override
    public void putTempSetting(String url, ConfigValue value) {
        // An empty value does not clear an existing entry; removeTempSetting is needed for that.
        if (url == null || url.isEmpty() || value == null || value.isEmpty()) {
            return;
        }
        tempSettings.put(url, value);
    }

    @Override
    public void deleteHistoryById(int id) {
        historyStore.deleteById(id);
    }

    @Override
    public HistoryItem getFavoriteByUrl(String url) {
        return folderStore.getByUrl(url);
    }

    @Override
    public int insertBookmark(HistoryItem entry) {
        return bookmarkStore.insertBookmark(entry);
    }

    @Override
    public void deleteEntry(String url) {
        folderStore.deleteEntry(url);
    }

    @Override
    public Cursor queryCursor(String[] columns, String where, String[] whereArgs, String orderBy) {
        return bookmarkStore.queryBookmarks(columns, where, whereArgs, orderBy);
    }

    @Override
    public void replaceAddons(List<AddonItem> rules) {
        // The cache is refreshed right after the replacement so resolveAddonCode sees the new set.
        ruleStore.replaceAll(rules);
        reloadAddons();
    }

    @Override
    public boolean deleteBookmarksByUrl(String url) {
        return bookmarkStore.deleteBookmarksByUrl(url);
    }

    @Override
    public void deleteById(int id) {
        folderStore.deleteById(id);
    }

    @Override
    public AddonItem getAddon(int id) {
        return ruleStore.getById(id);
    }

    @Override
    public List<OfflinePage> getOfflinePages() {
        return changeLogStore.scan();
    }

    @Override
    public List<HistoryItem> listRange(int page, int size) {
        return historyStore.listRange(page, size);
    }

    @Override
    public HistoryItem getBookmarkById(int index) {
        return bookmarkStore.getBookmarkById(index);
    }

    @Override
    public List<HistoryItem> listAllEntries() {
        return folderStore.listAllEntries();
    }

    @Override
    public boolean updateBookmark(int id, String url, String title, String folder) {
        return bookmarkStore.updateBookmark(id, url, title, folder);
    }

    @Override
    public void deleteHistoryByUrl(String url) {
        historyStore.deleteByUrl(url);
    }

    @Override
    public List<Pair<Long, Integer>> getCounts() {
        return historyStore.getCounts();
    }

    @Override
    public int[] getAddonOids() {
        return ruleStore.getAllOids();
    }

    @Override
    public boolean deleteBookmark(int itemId) {
        return bookmarkStore.deleteBookmark(itemId);
    }

    @Override
    public int saveBookmarks(List<HistoryItem> entries) {
        return bookmarkStore.saveBookmarks(entries);
    }

    @Override
    public synchronized void putSiteSetting(String url, ConfigValue value) {
        if (url == null || url.isEmpty() || value == null || value.isEmpty()) {
            return;
        }

        // The cache is updated before storage, under the same lock.
        siteSettings.put(url, value);
        siteSettingStore.saveOne(url, value);
    }

    @Override
    public void deleteAddon(int id) {
        ruleStore.deleteById(id);
    }

    @Override
    public void recordVisit(String url, String title) {
        historyStore.recordVisit(url, title);
    }

    @Override
    public List<HistoryItem> searchByKeyword(String keyword, String folderName, int folderId) {
        return bookmarkStore.searchBookmarks(keyword, folderName, folderId);
    }

    /**
     * Called from loadAsync, getSiteSettings and importSiteSettings. Clearing and refilling happen
     * under the lock, so readers see either the old set or the new one.
     */
    public synchronized void loadSiteSettings() {
        siteSettings.clear();
        siteSettings.putAll(siteSettingStore.loadAll());

        if (siteSettings.isEmpty()) {
            HashMap<String, ConfigValue> imported = SiteSettingImporter.create(AppHolder.getContext()).importAll();
            if (imported.isEmpty()) {
                // Nothing to import leaves the cache empty, so the import is tried again on the
                // next load.
                return;
            }

            Timber.d("import data: %s", imported);
            siteSettings.putAll(imported);
            // The imported entries are saved so that later loads find them in storage and skip the
            // importer.
            siteSettingStore.saveAll(imported);
        }
    }


}
