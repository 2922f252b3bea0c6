package mark.via.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One serial background thread: tasks run one after another in the order they were queued.
 */
public final class BackgroundTaskRunner {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "background-task");
        thread.setDaemon(true);
        return thread;
    });

    private BackgroundTaskRunner() {
    }

    public static void execute(Runnable task) {
        EXECUTOR.execute(task);
    }
}
