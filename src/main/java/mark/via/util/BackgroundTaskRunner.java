/*
 * Runs work off the main thread on one shared serial queue, and hands results back to the main
 * thread only while the fragment that asked is still attached.
 */
package mark.via.util;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One serial background thread: tasks run one after another in the order they were queued.
 */
public final class BackgroundTaskRunner {
    /**
     * A daemon thread never keeps the VM from exiting. Because there is only one thread, a slow
     * task holds up everything queued behind it.
     */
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

    /**
     * Runs the task on the main thread, if the fragment is still on screen by then.
     */
    public static void runOnUiThread(Fragment fragment, Runnable task) {
        // isAdded is checked when the task runs on the main looper, not when it is posted, so a
        // fragment detached in between is skipped.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fragment.isAdded()) {
                task.run();
            }
        });
    }
}
