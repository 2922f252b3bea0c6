/*
 * Keeps Bundles by key in a lazily created process-wide instance, with optional expiry and
 * one-shot reads. Editor gathers values and a key; commit stores them, or removes the key when no
 * value was put. get drops an entry whose "expired_time" (epoch seconds) has passed, and drops an
 * entry marked "throwaway" right after returning it.
 */
package app.bundle;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class BundleCache {

    private static BundleCache instance;

    private final Map<String, Bundle> entries;

    private BundleCache() {
        this.entries = new HashMap<>();
    }

    public static Editor edit() {
        return new Editor();
    }

    public static BundleCache getInstance() {
        if (instance == null) {
            instance = new BundleCache();
        }
        return instance;
    }

    public void remove(String key) {
        this.entries.remove(key);
    }

    public Bundle get(String key) {
        Bundle bundle = this.entries.get(key);
        if (bundle == null) {
            return null;
        } else {
            // An entry without the flag stays after being read and can be returned any number of
            // times.
            boolean isThrowAway = bundle.getBoolean("throwaway", false);
            if (bundle.containsKey("expired_time")) {
                long time = bundle.getLong("expired_time");
                // Strict comparison: expiresIn(60) at second 1000 stores 1060, so a read at 1060
                // still returns the bundle and a read at 1061 removes it and returns null.
                if (time < System.currentTimeMillis() / 1000) {
                    this.remove(key);
                    return null;
                }
            }

            if (isThrowAway) {
                this.remove(key);
            }
            return bundle;
        }
    }

    public void put(String key, Bundle value) {
        this.entries.put(key, value);
    }

    public static class Editor {

        private final Bundle values = new Bundle();

        private String key;

        private Editor() {
        }

        /**
         * Committing an editor with no values clears the key, so an empty commit works as a
         * delete.
         */
        public void commit() {
            if (this.values.isEmpty()) {
                BundleCache.getInstance().remove(this.key);
            } else {
                BundleCache.getInstance().put(this.key, this.values);
            }

        }

        public Editor putInt(String key, int value) {
            this.values.putInt(key, value);
            return this;
        }

        public Editor putLong(String key, long value) {
            this.values.putLong(key, value);
            return this;
        }

        public Editor putString(String key, String value) {
            this.values.putString(key, value);
            return this;
        }

        public Editor setKey(String key) {
            this.key = key;
            return this;
        }

        /**
         * Stores an absolute deadline in seconds, the same unit get compares against.
         */
        public Editor expiresIn(int seconds) {
            return this.putLong("expired_time", System.currentTimeMillis() / 1000 + seconds);
        }

    }

}
