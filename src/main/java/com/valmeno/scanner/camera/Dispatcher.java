/*
 * A process-wide singleton that hands out one HandlerThread for camera work. callOpen raises a
 * count and queues the work; enqueue creates the thread lazily; callClose lowers the count and
 * quits the thread at zero. One lock guards the count, the thread and the handler.
 */
package com.valmeno.scanner.camera;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The one background thread the camera work runs on. It starts with the first open camera and
 * ends when the last one is closed.
 */
class Dispatcher {
    private static Dispatcher instance;

    private final Object lock = new Object();
    private HandlerThread thread;
    private Handler handler;
    /**
     * The number of callOpen calls minus callClose calls; the thread exists only while it is above
     * zero.
     */
    private int openCount;

    static synchronized Dispatcher getInstance() {
        if (instance == null) {
            instance = new Dispatcher();
        }
        return instance;
    }

    void enqueue(Runnable runnable) {
        synchronized (lock) {
            if (handler == null) {
                // Work queued without any open camera throws, so callOpen must come before the
                // first enqueue.
                if (openCount <= 0) {
                    throw new IllegalStateException("CameraThread is not open");
                }
                thread = new HandlerThread("CameraThread");
                thread.start();
                handler = new Handler(thread.getLooper());
            }
            handler.post(runnable);
        }
    }

    void callOpen(Runnable runnable) {
        synchronized (lock) {
            openCount++;
            // Java monitors are reentrant, so enqueue can take the same lock again here.
            enqueue(runnable);
        }
    }

    void callClose() {
        synchronized (lock) {
            openCount--;
            if (openCount == 0 && thread != null) {
                // quit drops tasks that have not run yet; a later callOpen starts a fresh thread.
                thread.quit();
                thread = null;
                handler = null;
            }
        }
    }
}
