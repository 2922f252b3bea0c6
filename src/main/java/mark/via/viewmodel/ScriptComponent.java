/*
 * Injector for the user-script list: gives the fragment the component's DataStore as its
 * repository, along with its AppConfig.
 */
package mark.via.viewmodel;

import mark.via.scripts.ScriptFieldSetter;
import mark.via.scripts.ScriptListFragment;

/**
 * Hands the user-script list its data store and settings:
 * builder().appComponent(component).build().inject(fragment).
 */
public final class ScriptComponent {
    private final AppComponent component;

    private ScriptComponent(AppComponent component) {
        this.component = component;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void inject(ScriptListFragment fragment) {
        // Both setters run on every inject; a component that was never set fails here with a
        // NullPointerException, and getting the data store may open the database.
        ScriptFieldSetter.setRepository(fragment, component.getDataStore());
        ScriptFieldSetter.setConfig(fragment, component.getConfig());
    }

    public static final class Builder {
        private AppComponent component;

        private Builder() {
        }

        public Builder appComponent(AppComponent component) {
            this.component = component;
            return this;
        }

        public ScriptComponent build() {
            return new ScriptComponent(component);
        }
    }
}
