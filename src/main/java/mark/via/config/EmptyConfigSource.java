package mark.via.config;

/**
 * Like DefaultConfigSource, returns the given default for every key it is asked about.
 */
public class EmptyConfigSource implements ConfigSource {

    @Override
    public String getString(String key, String defValue) {
        return defValue;
    }

    @Override
    public int getInt(String key, int defValue) {
        return defValue;
    }

}
