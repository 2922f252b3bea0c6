/*
 * Sets the store SiteSettingsFragment reads and saves this domain's settings through.
 */
package mark.via.settings2;

import mark.via.data.DataStore;

public final class SiteSettingsInjector {

    public static void inject(SiteSettingsFragment fragment, DataStore repository) {
        fragment.repository = repository;
    }
}
