package com.ixtalor.sdk.ui.payment.callback;

/**
 * Web or third-party-app payment result.
 */
public interface OnPayResultCallback {
    /**
     * @param status 1 支付成功，0 支付失败
     */
    void onPayResult(int status);
}
