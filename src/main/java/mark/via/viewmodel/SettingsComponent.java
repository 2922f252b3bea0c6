/*
 * Passes the component's AdBlocker to the sync screen and to the general settings screen through
 * their binders, so both screens get the same instance.
 */
package mark.via.viewmodel;

import mark.via.settings2.GeneralSettingsBinder;
import mark.via.settings2.GeneralSettingsFragment;
import mark.via.settings2.SyncFragment;
import mark.via.settings2.SyncFragmentBinder;

/**
 * Hand-written injector of the settings screens: hands them the app-wide objects of the
 * AppComponent it is built with.
 */
public final class SettingsComponent {
    private final AppComponent appComponent;

    private SettingsComponent(AppComponent appComponent) {
        this.appComponent = appComponent;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void inject(SyncFragment fragment) {
        // The first getAdBlocker call builds the blocker, so injecting this screen can start its
        // rule loading; a component that was never set fails here, because build does not check
        // it.
        SyncFragmentBinder.bindAdBlocker(fragment, appComponent.getAdBlocker());
    }

    public void inject(GeneralSettingsFragment fragment) {
        GeneralSettingsBinder.attachAdapter(fragment, appComponent.getAdBlocker());
    }

    public static final class Builder {
        private AppComponent appComponent;

        private Builder() {
        }

        public Builder appComponent(AppComponent appComponent) {
            this.appComponent = appComponent;
            return this;
        }

        public SettingsComponent build() {
            return new SettingsComponent(appComponent);
        }
    }
}
