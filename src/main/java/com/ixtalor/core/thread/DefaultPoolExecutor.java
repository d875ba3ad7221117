package com.ixtalor.core.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs a task on a pool thread and blocks the caller until its result is there. The pool grows
 * as needed, so a task that waits on another task never waits on its own thread.
 */
public class DefaultPoolExecutor {
    private static final DefaultPoolExecutor instance = new DefaultPoolExecutor();
    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            // Daemon threads never keep the process alive on their own.
            Thread thread = new Thread(r, "xt-pool");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static DefaultPoolExecutor getDefault() {
        return instance;
    }

    /**
     * The task's result, or null when it throws a checked exception; unchecked ones are rethrown.
     */
    public <T> T execute(Callable<T> task) {
        try {
            // Blocks the calling thread for the whole task, including when it is the main thread.
            return executor.submit(task).get();
        } catch (ExecutionException e) {
            // Checked exceptions and Errors thrown by the task both end as null.
            if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
            return null;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it; the task itself keeps
            // running.
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
