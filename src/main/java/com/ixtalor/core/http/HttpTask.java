/*
 * start tells the tracker the request is waiting and hands the task to a shared pool. run builds
 * the UriRequest, sends it and prepares the result on the worker. finish posts a single Runnable
 * that tells the tracker of each step just before the callback, so both see events in the same
 * order.
 */
package com.ixtalor.core.http;

import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.http.app.RequestTracker;
import com.ixtalor.core.http.request.UriRequest;
import com.ixtalor.core.task.TaskControllerImpl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs one request on a worker thread. A PrepareCallback's prepare(answer text) runs there too;
 * a plain callback gets the answer text. onSuccess or onError, then onFinished, run on the main
 * thread. An exception thrown by onSuccess is passed to onError with isOnCallback true.
 */
public class HttpTask<T> implements Runnable {
    /**
     * A cached pool gives each concurrent request its own thread and reuses idle ones; every task
     * shares it.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final RequestParams params;
    private final Callback.CommonCallback<T> callback;
    private final RequestTracker tracker;

    public HttpTask(RequestParams params, Callback.CommonCallback<T> callback, RequestTracker tracker) {
        this.params = params;
        this.callback = callback;
        this.tracker = tracker;
    }

    public void start() {
        tracker.onWaiting(params);
        EXECUTOR.execute(this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        tracker.onStart(params);
        UriRequest request = new UriRequest(params);
        tracker.onRequestCreated(request);
        try {
            String raw = request.send();
            // Unchecked casts: a PrepareCallback is taken to accept a String, and a plain
            // callback's T is taken to be String.
            T result = callback instanceof Callback.PrepareCallback
                    ? ((Callback.PrepareCallback<String, T>) callback).prepare(raw) : (T) raw;
            finish(request, raw, result, null);
        } catch (Throwable ex) {
            // Any throwable from send or prepare, including prepare's checked ones, is reported
            // with isOnCallback false.
            finish(request, null, null, ex);
        }
    }

    private void finish(final UriRequest request, final String raw, final T result, final Throwable error) {
        TaskControllerImpl.with().autoPost(new Runnable() {
            @Override
            public void run() {
                // error is null only when both send and prepare returned, so a null result still
                // counts as success.
                if (error == null) {
                    tracker.onSuccess(request, raw);
                    try {
                        callback.onSuccess(result);
                    } catch (Throwable ex) {
                        tracker.onError(request, ex, true);
                        callback.onError(ex, true);
                    }
                } else {
                    tracker.onError(request, error, false);
                    callback.onError(error, false);
                }
                // Reached on both paths, after success or error.
                tracker.onFinished(request);
                callback.onFinished();
            }
        });
    }
}
