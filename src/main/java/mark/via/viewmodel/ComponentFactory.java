/*
 * Injects the site-settings fragments. Each inject call passes the component's DataStore to that
 * fragment's injector, so the first call may open the database.
 */
package mark.via.viewmodel;

import mark.via.settings2.DomainListFragment;
import mark.via.settings2.DomainListInjector;
import mark.via.settings2.SiteSettingsFragment;
import mark.via.settings2.SiteSettingsInjector;

/**
 * Hand-written DI sub-component of the site-settings screens: puts the app component's DataStore
 * into them.
 */
public final class ComponentFactory {
    private final AppComponent appComponent;

    private ComponentFactory(AppComponent appComponent) {
        this.appComponent = appComponent;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void inject(DomainListFragment fragment) {
        DomainListInjector.inject(fragment, appComponent.getDataStore());
    }

    public void inject(SiteSettingsFragment fragment) {
        SiteSettingsInjector.inject(fragment, appComponent.getDataStore());
    }

    public static final class Builder {
        private AppComponent appComponent;

        public Builder appComponent(AppComponent appComponent) {
            this.appComponent = appComponent;
            return this;
        }

        /**
         * Does not check that a component was set; a missing one fails with a NullPointerException
         * at the first inject.
         */
        public ComponentFactory build() {
            return new ComponentFactory(appComponent);
        }
    }
}
