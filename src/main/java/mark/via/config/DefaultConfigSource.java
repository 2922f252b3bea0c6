package mark.via.config;

/**
 * Ignores every key and returns the given default, so load uses its built-in values.
 */
public class DefaultConfigSource implements ConfigSource {

    @Override
    public String getString(String key, String defValue) {
        return defValue;
    }

    @Override
    public int getInt(String key, int defValue) {
        return defValue;
    }

}
