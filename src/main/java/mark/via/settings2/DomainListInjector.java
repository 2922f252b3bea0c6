/*
 * Sets the store DomainListFragment lists domains from and deletes them through.
 */
package mark.via.settings2;

import mark.via.data.DataStore;

public final class DomainListInjector {

    public static void inject(DomainListFragment fragment, DataStore repository) {
        fragment.repository = repository;
    }
}
