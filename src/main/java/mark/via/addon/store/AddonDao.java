/*
 * Declares the storage operations for addon scripts: listing, inserting, updating, bulk replacing
 * and deleting rows, lookups by id and oid, and fetching joined code for chosen ids.
 */
package mark.via.addon.store;

import java.util.List;

import mark.via.model.AddonItem;
import mark.via.model.ScriptMeta;

/**
 * 插件数据库访问接口
 */
public interface AddonDao {
    boolean update(AddonItem item);
    List<AddonItem> getAll();
    int insert(AddonItem item);
    void deleteByOid(int oid);
    List<ScriptMeta> getEnabledPatterns();
    boolean existsByOid(int oid);
    String getCodes(int[] ids);
    void replaceAll(List<AddonItem> items);
    AddonItem getById(int addonId);
    int[] getAllOids();
    void deleteById(int i);
}
