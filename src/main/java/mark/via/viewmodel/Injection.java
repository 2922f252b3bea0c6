/*
 * Injects the ad-block fragments with the one AdBlocker from BrowserApp's component. Each injectX
 * call passes it to that fragment's injector, and the first call builds the blocker.
 */
package mark.via.viewmodel;

import android.app.Application;

import mark.via.BrowserApp;
import mark.via.blocklist.CustomFilterFragment;
import mark.via.blocklist.CustomFilterInjector;
import mark.via.blocklist.FilterSettingsFragment;
import mark.via.blocklist.FilterSettingsInjector;
import mark.via.blocklist.SubscriptionListFragment;
import mark.via.blocklist.SubscriptionListInjector;

/**
 * Hands the ad-block screens the app-wide AdBlocker:
 * builder().application(app).build().injectX(fragment).
 */
public final class Injection {
    private final AppComponent component;

    private Injection(AppComponent component) {
        this.component = component;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void injectCustomFilterFragment(CustomFilterFragment fragment) {
        // The first getAdBlocker call builds the blocker, which starts loading its rules.
        CustomFilterInjector.setPresenter(fragment, component.getAdBlocker());
    }

    public void injectFilterSettingsFragment(FilterSettingsFragment fragment) {
        FilterSettingsInjector.setPresenter(fragment, component.getAdBlocker());
    }

    public void injectSubscriptionListFragment(SubscriptionListFragment fragment) {
        SubscriptionListInjector.setPresenter(fragment, component.getAdBlocker());
    }

    public static final class Builder {
        private Builder() {
        }

        /**
         * The application whose component holds the objects; BrowserApp keeps the one component.
         */
        public Builder application(Application application) {
            return this;
        }

        public Injection build() {
            // Takes BrowserApp's component at build time, so every Injection built shares the same
            // AdBlocker.
            return new Injection(BrowserApp.getComponent());
        }
    }
}
