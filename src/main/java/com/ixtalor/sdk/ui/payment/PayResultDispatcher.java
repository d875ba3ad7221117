/*
 * Broadcasts payment result codes to registered listeners through one lazily created shared
 * instance, and also holds the result codes and the pay-code strings the selector compares
 * against. addCallback and removeCallback accept any object but act only on OnPayResultCallback
 * instances. setResult delivers the code to each registered listener in turn.
 */
package com.ixtalor.sdk.ui.payment;

import com.ixtalor.sdk.ui.payment.callback.OnPayResultCallback;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 支付结果
 */
public class PayResultDispatcher {

    /**
     * Marked volatile so the double-checked locking in with() publishes a fully built instance.
     */
    private static volatile PayResultDispatcher dispatcher;

    public static PayResultDispatcher with() {
        if (dispatcher == null) {
            synchronized (PayResultDispatcher.class) {
                if (dispatcher == null) {
                    dispatcher = new PayResultDispatcher();
                }
            }
        }
        return dispatcher;
    }

    public static final int PAYMENT_FAILURE = 0;
    public static final int PAYMENT_SUCCESS = 1;
    /**
     * Compared against server pay codes in PayMethodSelectorDialog.
     */
    public static String PAYMENT_METHOD_ALIPAY = "alipay";
    public static String PAYMENT_METHOD_WECHAT = "wxpay";

    /**
     * The copy-on-write set ignores duplicate registrations, and setResult iterates over a
     * snapshot, so listeners may add or remove callbacks during dispatch.
     */
    private final CopyOnWriteArraySet<OnPayResultCallback> callbacks = new CopyOnWriteArraySet<>();

    /**
     * Objects of other types are ignored without error, so callers can pass any object.
     */
    public void addCallback(Object listener) {
        if (listener instanceof OnPayResultCallback) {
            callbacks.add((OnPayResultCallback) listener);
        }
    }

    public void removeCallback(Object listener) {
        if (listener instanceof OnPayResultCallback) {
            callbacks.remove(listener);
        }
    }

    /**
     * 支付结果通知
     *
     * @param result {@link #PAYMENT_SUCCESS} or {@link #PAYMENT_FAILURE}
     */
    public void setResult(int result) {
        // Listeners are called on the caller's thread in registration order.
        for (OnPayResultCallback callback : callbacks) {
            callback.onPayResult(result);
        }
    }
}
