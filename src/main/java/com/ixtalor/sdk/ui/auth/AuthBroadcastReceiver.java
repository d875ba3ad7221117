/*
 * Receives authorization results broadcast to a fixed action, turns each intent into a
 * ResultBody<Account> and forwards the outcome to an OnAuthResultCallback. register builds the
 * receiver, sets its callback and registers it on the given activity. A successful result is saved
 * through AccountManager before the callback hears of it.
 */
package com.ixtalor.sdk.ui.auth;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ixtalor.core.callback.Callback;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.Account;
import com.ixtalor.sdk.ui.auth.callback.OnAuthResultCallback;

public class AuthBroadcastReceiver extends BroadcastReceiver {
    private final static String ACTION_AUTH_RECEIVER = "com.xt3011.gameapp.authorization";
    private OnAuthResultCallback callback;

    public static AuthBroadcastReceiver register(Activity activity, OnAuthResultCallback onAppAuthLoginCallback) {
        AuthBroadcastReceiver receiver = new AuthBroadcastReceiver();
        receiver.setOnAppAuthLoginCallback(onAppAuthLoginCallback);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_AUTH_RECEIVER);
        // The returned receiver is the handle to pass to unregisterReceiver on the same activity.
        activity.registerReceiver(receiver, filter);
        return receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ResultBody<Account> result = Account.formatAppAuth(intent);
        // Code 101 is reported as a cancelled login, but only when a callback is set.
        if (result.getCode() == 101 && this.callback != null) {
            this.callback.onAuthFailure(101, "取消登录");
        } else if (result.getCode() == ResultBody.SUCCESS || this.callback == null) {
            final Account data = result.getData();
            AccountManager.with().save(data, data.getUsername(), AuthType.APP_AUTH, new Callback.Callable<Boolean>() {
                @Override
                public void call(Boolean success) {
                    if (callback != null) {
                        if (success) {
                            callback.onAuthSuccess(data, AuthType.APP_AUTH);
                        } else {
                            // A failed save is also reported with code 101, the same code used for
                            // cancellation.
                            callback.onAuthFailure(101, "登录失败");
                        }
                    }
                }
            });
        } else {
            if (this.callback != null) {
                // Any other code passes through with the server's message.
                this.callback.onAuthFailure(result.getCode(), result.getMsg());
            }
        }
    }

    public void setOnAppAuthLoginCallback(OnAuthResultCallback callback) {
        this.callback = callback;
    }
}
