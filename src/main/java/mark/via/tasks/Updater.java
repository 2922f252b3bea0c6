/*
 * Keeps an Analytics instance and passes it to the static Analytics.update whenever run() is
 * called.
 */
package mark.via.tasks;

public final class Updater {
    public final Analytics analytics;

    public Updater(final Analytics analytics) {
        this.analytics = analytics;
    }

    public final void run() {
        Analytics.update(this.analytics);
    }
}
