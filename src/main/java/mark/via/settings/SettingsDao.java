/*
 * Contract for the settings store: lookup by id or type, list all, add, update, delete and bulk
 * save of SettingsData records.
 */
package mark.via.settings;

import java.util.List;

public interface SettingsDao {

    SettingsData findById(int id);

    List<SettingsData> findAll();

    boolean deleteById(int id);

    boolean saveAll(List<SettingsData> dataList);

    int add(SettingsData data);

    boolean updateById(int id, SettingsData data);

    List<SettingsData> findByType(int type);
}
