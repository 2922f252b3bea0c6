/*
 * Key lookups that CloudConfig.load reads, each given a fallback default.
 */
package mark.via.config;

public interface ConfigSource {

    String getString(String key, String defValue);

    int getInt(String key, int defValue);

}
