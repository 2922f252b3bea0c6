/*
 * Contract for storing ConfigValue entries keyed by domain: delete one, save one or many, load
 * all.
 */
package mark.via.conf;

import java.util.HashMap;

import mark.via.model.ConfigValue;

public interface ConfDao {

    void deleteByDomain(String domain);

    void saveAll(HashMap<String, ConfigValue> data);

    HashMap<String, ConfigValue> loadAll();

    void saveOne(String key, ConfigValue item);
}
