/*
 * Supplies two cached thread pools with named daemon threads: one for whole-task jobs and one for
 * chunk downloads.
 */
package app.download.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The downloader's threads: one pool runs the task jobs, the other their chunk workers. They are
 * separate because a task thread waits on its chunks' futures.
 */
public class TaskExecutors {

    /**
     * A cached pool reuses idle threads and otherwise starts a new one for each job, with no upper
     * bound.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool(named("download-task"));
    private final ExecutorService downloadExecutor = Executors.newCachedThreadPool(named("download-chunk"));

    private static ThreadFactory named(String prefix) {
        // Each factory has its own counter, so threads are numbered per pool, as in
        // download-task-1 and download-task-2.
        AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread thread = new Thread(r, prefix + "-" + count.incrementAndGet());
            // Daemon threads do not keep the process alive when it exits.
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * Runs the task jobs (one per running download).
     */
    public ExecutorService getExecutorService() {
        return executorService;
    }

    /**
     * Runs the chunk workers.
     */
    public ExecutorService getDownloadExecutor() {
        return downloadExecutor;
    }
}
