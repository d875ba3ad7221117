/*
 * Sends a POST through ClientRequest and passes the outcome to a NetWorkCallback. Each outcome is
 * logged under the caller's tag, and that tag is handed back as the request id so one callback can
 * tell several requests apart.
 */
package com.ixtalor.sdk.data.api;

import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.LogHelper;

import java.util.Map;

public class HttpCom {
    public static void POST(String url, final NetWorkCallback networkCallback, Map<String, String> map, final String tag) {
        ClientRequest.with().post(url, map, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogHelper.d(tag + ":" + result);
                // networkCallback may be null. In that case the response is only logged.
                if(networkCallback!=null){
                    networkCallback.onSuccess(result, tag);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogHelper.d(tag + ":" + ex.getMessage());
                // Only the exception's message is forwarded, and Throwable returns null when it
                // was created without one.
                if(networkCallback!=null){
                    networkCallback.onFailure(ex.getMessage(), tag);
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                LogHelper.d(tag + ":onCancelled:" + cex.getMessage());
                if(networkCallback!=null){
                    networkCallback.onCancelled(cex, tag);
                }
            }

            @Override
            public void onFinished() {
            }
        });
    }
}
