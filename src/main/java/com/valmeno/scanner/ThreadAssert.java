/*
 * One static check that throws IllegalStateException off the main thread; BarcodeView calls it
 * first in resume and pause.
 */
package com.valmeno.scanner;

import android.os.Looper;

/**
 * The camera objects are driven from the main thread only.
 */
public final class ThreadAssert {
    private ThreadAssert() {
    }

    public static void validateMainThread() {
        // myLooper() is null on a thread without a looper, which also fails this comparison.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalStateException("Must be called from the main thread.");
        }
    }
}
