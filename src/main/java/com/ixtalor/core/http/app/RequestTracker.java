package com.ixtalor.core.http.app;

import com.ixtalor.core.http.RequestParams;
import com.ixtalor.core.http.request.UriRequest;

/**
 * Observes the life of each request: onWaiting when queued, then on the worker onStart and
 * onRequestCreated, then on the main thread onSuccess or onError, and onFinished last.
 */
public interface RequestTracker {

    void onWaiting(RequestParams params);

    void onStart(RequestParams params);

    void onRequestCreated(UriRequest request);

    /**
     * HttpTask never calls onCache or onCancelled.
     */
    void onCache(UriRequest request, Object result);

    /**
     * @param result the answer text
     */
    void onSuccess(UriRequest request, Object result);

    /**
     * isOnCallback is true when onSuccess threw, not the request.
     */
    void onError(UriRequest request, Throwable ex, boolean isOnCallback);

    void onCancelled(UriRequest request);

    void onFinished(UriRequest request);
}
