package com.ixtalor.sdk.ui.payment.callback;

import android.graphics.Bitmap;
import android.webkit.WebView;

/**
 * Events from the payment WebView and its script bridge, delivered to the hosting screen.
 */
public interface OnWebPayCallbacks {
    void onFinished(WebView view, String url);

    void onStart(WebView view, String url, Bitmap favicon);

    /**
     * 支付应用唤起
     * @param data 应用的跳转地址
     * @param msg 唤起失败时提示的文字
     * @return boolean 是否已处理该地址
     */
    boolean onStartThirdPayApplication(String data, String msg);


    void onPayResult(int resultCode);
}
