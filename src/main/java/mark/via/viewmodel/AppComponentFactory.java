/*
 * Builder for AppComponent; build requires that an AppModule was set first.
 */
package mark.via.viewmodel;

/**
 * Builds the AppComponent: builder().appModule(module).build().
 */
public final class AppComponentFactory {
    private AppComponentFactory() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private AppModule appModule;

        private Builder() {
        }

        public Builder appModule(AppModule appModule) {
            this.appModule = appModule;
            return this;
        }

        public AppComponent build() {
            // Fails with a clear message instead of a NullPointerException from the AppComponent
            // constructor, which calls the module immediately.
            if (appModule == null) {
                throw new IllegalStateException("AppModule must be set");
            }
            return new AppComponent(appModule);
        }
    }
}
