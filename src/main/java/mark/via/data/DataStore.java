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
 * Facade over bookmark, history, folder, rule, site-setting and offline-page storage.
 * DataStoreImpl hands each call to one of those stores.
 */
public interface DataStore {
    List<HistoryItem> findByKey(String keyword);

    void removeSiteSetting(String url);

    List<HistoryItem> getAllEntries();

    void saveEntries(List<HistoryItem> entries);

    boolean existsEntry(String url, int limit, int offset);

    HistoryItem findEntry(String url);

    List<HistoryItem> listByType(int type);

    List<HistoryItem> listByNameAndType(String keyword, int type);

    boolean addRule(AddonItem item);

    HistoryItem getFolder(int id);

    List<AddonItem> getRules();

    List<HistoryItem> listByHost(String host);

    void reset();

    int updateRule(AddonItem item);

    List<HistoryItem> searchEntries(String keyword, int order);

    void swapOrder(int from, int to);

    HashMap<String, ConfigValue> getSiteSettings();

    List<String> getSiteSettingKeys();

    /**
     * Gives null when the url is blank or no rule matches. Otherwise it returns what the rule
     * store builds from the matching rule ids, in rule-list order.
     */
    String resolveRule(String url);

    SettingsDao getFilterStore();

    void removeTempSetting(String url);

    void reloadRules();

    List<String> getHistoryUrls();

    boolean importSiteSettings(HashMap<String, ConfigValue> data);

    /**
     * In DataStoreImpl this never returns null. A temporary entry wins over a persisted one, and
     * otherwise an empty ConfigValue comes back.
     */
    ConfigValue getSiteSetting(String url);

    void deleteRule(int id);

    int lookupIndex(long time);

    boolean hasEntry(String url);

    int insertEntry(HistoryItem entry);

    void renameEntry(String oldName, String newName);

    boolean isRuleEnabled(int id);

    /**
     * A null or empty url or value is ignored. Temporary entries are kept in memory only.
     */
    void putTempSetting(String url, ConfigValue removeValue);

    void deleteFolder(int id);

    HistoryItem getEntryByName(String name);

    int countEntries(HistoryItem entry);

    void deleteEntry (String url);
    Cursor queryCursor (String[] columns, String where, String[] whereArgs, String orderBy);
    void replaceRules (List<AddonItem> rules);

    boolean containsKey(String url);

    void deleteById(int id);

    AddonItem getRule(int id);

    List<OfflinePage> getFolders();

    List<HistoryItem> listRange(int startIndex, int limit);

    HistoryItem getEntryAt(int oid);

    List<HistoryItem> listAllEntries();

    boolean updateFields(int id, String name, String url, String folder);

    void deleteFolderByName(String name);

    List<Pair<Long, Integer>> getCounts();

    int[] getRuleIds();

    boolean hasId(int itemId);

    int countList(List<HistoryItem> entries);

    /**
     * A null or empty url or value is ignored. Otherwise the entry is written to both the cache
     * and storage.
     */
    void putSiteSetting(String url, ConfigValue saveValue);

    void deleteRuleById(int removeId);

    void updateName(String oldName, String newName);

    List<HistoryItem> searchByKeyword(String keyword, String url, int bookmarkFolder);
}
