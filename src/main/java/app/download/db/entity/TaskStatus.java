/*
 * Static tests that sort a task's integer status code into the states that the queue and the
 * screens act on.
 */
package app.download.db.entity;

/**
 * The task status codes: 8 added and not queued yet, 80 paused (or cancelled by the user), 90
 * queued, 91 fetching the file info, 92 downloading, 95 waiting for a network, 100 completed, 200
 * failed.
 */
public final class TaskStatus {
    private TaskStatus() {
    }

    public static boolean isCompleted(int status) {
        return status == 100;
    }

    public static boolean isFailed(int status) {
        return status == 200;
    }

    /**
     * Completed or failed: nothing more happens to the task by itself.
     */
    public static boolean isTerminal(int status) {
        return isCompleted(status) || isFailed(status);
    }

    public static boolean isPaused(int status) {
        return status == 80;
    }

    /**
     * Queued, fetching, downloading or waiting for a network: the task can be paused.
     */
    public static boolean isActive(int status) {
        // The test is a range, 90 through 95 inclusive, so any code in it counts as active.
        return status >= 90 && status <= 95;
    }

    /**
     * Active, or added and not queued yet.
     */
    public static boolean isPausable(int status) {
        // Codes 8 and 90–95 are pausable; paused (80), completed (100) and failed (200) tasks are
        // not.
        return isPending(status) || isActive(status);
    }

    /**
     * Added by the user and not handed to the queue yet.
     */
    public static boolean isPending(int status) {
        return status == 8;
    }
}
