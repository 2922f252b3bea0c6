package mark.via.tasks;

import timber.log.Timber;

/**
 * Stand-in for the outside analytics service: events are only written to the log, nothing is sent
 * anywhere.
 */
public class Analytics {
    private static Analytics instance = new Analytics();

    public static Analytics getInstance() {
        return instance;
    }

    /**
     * Makes the given service the one events go to.
     */
    public static void update(Analytics analytics) {
        if (analytics != null) {
            instance = analytics;
        }
    }

    public void logEvent(String event) {
        Timber.i("analytics event: %s", event);
    }
}
