/*
 * Fluent wrapper around one Bundle: each put stores into the same bundle and returns this builder,
 * and getBundle hands out that bundle itself, so later puts still change it.
 */
package app.bundle;

import android.os.Bundle;

public class BundleBuilder {

    protected final Bundle bundle = new Bundle();

    protected BundleBuilder() {

    }

    public static BundleBuilder create() {
        return new BundleBuilder();
    }

    public Bundle getBundle() {
        return bundle;
    }

    public BundleBuilder putInt(String key, int value) {
        bundle.putInt(key, value);
        return this;
    }

    public BundleBuilder putString(String key, String value) {
        bundle.putString(key, value);
        return this;
    }

}
