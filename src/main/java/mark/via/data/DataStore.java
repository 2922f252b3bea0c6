/*
 * Calls that read or change site settings or add-on rules also work on copies held in memory by
 * the implementation. The other calls read or write storage directly. A caller that changes stored
 * add-ons by some other path must call reloadAddons before resolveAddonCode will see the change.
 */
package mark.via.data;

import android.database.Cursor;

import androidx.core.util.Pair;

import java.util.HashMap;
import java.util.List;

import mark.via.settings.SettingsDao;
import mark.via.model.AddonItem;
import mark.via.model.ConfigValue;
import mark.via.model.HistoryItem;
import mark.via.model.OfflinePage;

/**
 * Facade over bookmark, history, favourite, add-on, site-setting and offline-page storage.
 * DataStoreImpl hands each call to one of those stores.
 */
public interface DataStore {
    List<HistoryItem> getBookmarksByFolder(String keyword);

    void removeSiteSetting(String url);

    List<HistoryItem> getAllEntries();

    void saveEntries(List<HistoryItem> entries);

    /**
     * The implementation passes all three arguments unchanged to the bookmark store and returns
     * its result.
     */
    boolean reorderBookmarks(String folder, int from, int to);

    HistoryItem findEntry(String url);

    List<HistoryItem> listRecentHistory(int limit);

    List<HistoryItem> searchHistory(String keyword, int limit);

    boolean updateAddon(AddonItem item);

    HistoryItem getFavorite(int id);

    List<AddonItem> getAddons();

    List<HistoryItem> listFolderEntries(String folder);

    void clearHistory();

    int insertAddon(AddonItem item);

    List<HistoryItem> searchBookmarks(String keyword, int limit);

    void swapOrder(int from, int to);

    /**
     * Each call reloads the map from storage first, then returns the cached map itself rather than
     * a copy.
     */
    HashMap<String, ConfigValue> getSiteSettings();

    List<String> getSiteSettingKeys();

    /**
     * Gives null when the url is blank or no add-on matches. Otherwise it returns what the add-on
     * store builds from the matching add-on ids, in list order.
     */
    String resolveAddonCode(String url);

    SettingsDao getSettingsStore();

    void removeTempSetting(String url);

    /**
     * Rebuilds the cached rules from the enabled add-on patterns that the add-on store reports.
     */
    void reloadAddons();

    List<String> getFolderNames();

    boolean importSiteSettings(HashMap<String, ConfigValue> data);

    ConfigValue getSiteSetting(String url);

    void deleteAddonByOid(int oid);

    int lookupIndex(long time);

    boolean deleteBookmarkFolder(String folder);

    int insertEntry(HistoryItem entry);

    void renameFolder(String oldName, String newName);

    boolean isAddonInstalled(int oid);

    /**
     * The value is kept only in memory and is never written to storage. A blank url or an empty
     * value is ignored.
     */
    void putTempSetting(String url, ConfigValue removeValue);

    void deleteHistoryById(int id);

    HistoryItem getFavoriteByUrl(String url);

    int insertBookmark(HistoryItem entry);

    void deleteEntry (String url);
    Cursor queryCursor (String[] columns, String where, String[] whereArgs, String orderBy);
    /**
     * Replaces the stored add-ons and then reloads the cached rules, so that resolveAddonCode
     * matches against the new set.
     */
    void replaceAddons (List<AddonItem> rules);

    boolean deleteBookmarksByUrl(String url);

    void deleteById(int id);

    AddonItem getAddon(int id);

    List<OfflinePage> getOfflinePages();

    List<HistoryItem> listRange(int startIndex, int limit);

    HistoryItem getBookmarkById(int id);

    List<HistoryItem> listAllEntries();

    boolean updateBookmark(int id, String url, String title, String folder);

    void deleteHistoryByUrl(String url);

    List<Pair<Long, Integer>> getCounts();

    int[] getAddonOids();

    boolean deleteBookmark(int id);

    int saveBookmarks(List<HistoryItem> entries);

    /**
     * Writes the value to the cache and to storage. A blank url or an empty value is ignored, so
     * an existing entry can only be cleared through removeSiteSetting.
     */
    void putSiteSetting(String url, ConfigValue saveValue);

    void deleteAddon(int id);

    void recordVisit(String url, String title);

    /**
     * searchBookmarks also ends here, with a null folder name.
     */
    List<HistoryItem> searchByKeyword(String keyword, String url, int bookmarkFolder);
}
