/*
 * Implements the RequestTracker hooks to write request and response details to the Android log.
 * with() lazily builds one shared instance. Each message goes through print, which stays silent
 * unless XTApiManager.isDebug() is true. At start the tracker logs the URI, the method and its
 * parameters. Afterwards it logs the URI together with the result, the error or the cancellation.
 */
package com.ixtalor.sdk.data.api;

import android.util.Log;

import com.ixtalor.core.http.HttpMethod;
import com.ixtalor.core.http.RequestParams;
import com.ixtalor.core.http.app.RequestTracker;
import com.ixtalor.core.http.request.UriRequest;
import com.ixtalor.core.util.KeyValue;
import com.ixtalor.sdk.XTApiManager;

public class HttpLoggerWrapper implements RequestTracker {

    /**
     * volatile lets the double-checked locking in with() publish a fully built instance. The
     * second null test inside the lock stops two threads from creating two instances.
     */
    private static volatile HttpLoggerWrapper wrapper;

    public static HttpLoggerWrapper with() {
        if (wrapper == null) {
            synchronized (HttpLoggerWrapper.class) {
                if (wrapper == null) {
                    wrapper = new HttpLoggerWrapper();
                }
            }
        }
        return wrapper;
    }

    private void print(String msg) {
        if (XTApiManager.isDebug()) {
            Log.d("XTSDK-v2.1.2", msg);
        }
    }

    @Override
    public void onWaiting(RequestParams params) {
    }

    @Override
    public void onStart(RequestParams params) {
        print("请求地址：" + params.getUri() + "  " + params.getMethod().name());
        // Only GET query parameters and POST body parameters are listed. For any other method,
        // just the URI and method name are logged.
        if(params.getMethod()== HttpMethod.GET){
            for (KeyValue kv : params.getQueryStringParams()) {
                print("请求参数：" +kv.key+ " = "+kv.value);
            }
        }else if(params.getMethod()==HttpMethod.POST){
            for (KeyValue kv : params.getBodyParams()) {
                print("请求参数：" +kv.key+ " = "+kv.value);
            }
        }
    }

    @Override
    public void onCache(UriRequest request, Object result) {
    }

    @Override
    public void onSuccess(UriRequest request, Object result) {
        print("请求结果：" + request.getRequestUri() + " success " + result.toString());
    }

    @Override
    public void onError(UriRequest request, Throwable ex, boolean isOnCallback) {
        print("请求结果：" + request.getRequestUri() + " error " + ex.toString());
    }

    @Override
    public void onCancelled(UriRequest request) {
        print("取消请求：" + request.getRequestUri());
    }

    @Override
    public void onFinished(UriRequest request) {
    }

    @Override
    public void onRequestCreated(UriRequest request) {
    }

}
