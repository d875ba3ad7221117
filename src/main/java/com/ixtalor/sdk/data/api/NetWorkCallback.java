/*
 * Receives an HTTP request's outcome, each method getting the caller's tag back as requestId.
 */
package com.ixtalor.sdk.data.api;

import com.ixtalor.core.callback.Callback;

public interface NetWorkCallback{

    void onSuccess(String response, String requestId);

    void onFailure(String error, String requestId);

    void onCancelled(Callback.CancelledException cex, String requestId);

}
