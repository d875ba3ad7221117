package com.ixtalor.core.task;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main looper, where callers build views, dialogs and handlers.
 */
public class TaskControllerImpl {
    private static final TaskControllerImpl instance = new TaskControllerImpl();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static TaskControllerImpl with() {
        return instance;
    }

    /**
     * Runs on the main thread: at once when already there, else posted to it.
     */
    public void autoPost(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            // Posted work runs later, so off the main thread run() returns before the task has
            // finished.
            handler.post(runnable);
        }
    }

    /**
     * Runs a task on the main looper. Called there, it finishes before this returns, so a read
     * right after a save sees the saved row.
     */
    public void run(Runnable runnable) {
        autoPost(runnable);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        // Always posted, even on the main thread with zero delay.
        handler.postDelayed(runnable, delayMillis);
    }
}
