/*
 * Routes login results and logout codes to registered listeners through one lazily created shared
 * instance that holds both listener sets. Login outcomes reach at most one OnAuthCallbacks, the
 * one added last, while logout codes reach every registered OnLogoutCallbacks. Logout and exit
 * events go out as local broadcasts whose action comes from Constant.getAction.
 * notifyOnLogoutCallback takes such an Intent and passes its "auth_logout_code" extra to each
 * logout listener.
 */
package com.ixtalor.sdk.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixtalor.core.content.LocalBroadcastManager;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.sdk.XTApiCallbacks.OnAuthCallbacks;
import com.ixtalor.sdk.XTApiCallbacks.OnLogoutCallbacks;
import com.ixtalor.sdk.data.AuthResult;
import com.ixtalor.sdk.data.ResultCode;
import com.ixtalor.sdk.data.api.Constant;

import java.util.concurrent.CopyOnWriteArraySet;

public class UserApiDispatcher {

    /**
     * Notify loops walk a snapshot of these copy-on-write sets, so a callback may add or remove
     * listeners during notification without a ConcurrentModificationException. Adding an instance
     * that is already present is ignored.
     */
    private final CopyOnWriteArraySet<OnAuthCallbacks> onAuthCallbacks = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<OnLogoutCallbacks> onLogoutCallbacks = new CopyOnWriteArraySet<>();

    /**
     * The field is volatile so that the double-checked locking in with() never hands another
     * thread a partly constructed instance.
     */
    private static volatile UserApiDispatcher dispatcher;

    /** 单例 */
    public static UserApiDispatcher with() {

        // The first check skips locking once the instance exists. The second check inside the lock
        // stops two racing threads from each creating one.
        if (dispatcher == null) {
            synchronized (UserApiDispatcher.class) {
                if (dispatcher == null) dispatcher = new UserApiDispatcher();
            }
        }

        return dispatcher;
    }

    /** 添加退出回调，退出回调接口只允许被添加一次，通过CopyOnWriteArraySet自动去重 */
    public void addLogoutCallback(OnLogoutCallbacks onLogoutCallbacks) {
        this.onLogoutCallbacks.add(onLogoutCallbacks);
    }

    /** 添加登录回调（集合中只保留最后添加的一个） */
    public void addOnLoginCallback(OnAuthCallbacks onAuthCallbacks) {
        // Because the set is cleared first, notifyLoginSuccess, notifyLoginFailure and
        // notifyDeclinePrivacyAgreement each call at most one callback.
        if (!this.onAuthCallbacks.isEmpty()) {
            // 前清空后添加，使得集合只保留一个元素
            this.onAuthCallbacks.clear();
        }
        this.onAuthCallbacks.add(onAuthCallbacks);
    }

    /** 登录-未同意用户协议 */
    public void notifyDeclinePrivacyAgreement() {
        // 通知已注册的
        for (OnAuthCallbacks callback : onAuthCallbacks) {
            callback.onDeclinePrivacyAgreement();
        }
    }

    /** 登录-失败，通知已注册的 */
    public void notifyLoginFailure(String msg) {
        for (OnAuthCallbacks callback : onAuthCallbacks) {
            callback.onAuthFailure(msg);
        }
    }

    /** 登录-成功，通知已注册的 */
    public void notifyLoginSuccess(AuthResult result) {
        for (OnAuthCallbacks callback : onAuthCallbacks) {
            callback.onAuthSuccess(result);
        }
    }

    /** 退出 */
    public void notifyOnLogoutCallback(Intent intent) {
        // The code stays -1 only when the intent has no extras. If extras exist but lack the key,
        // Bundle.getInt yields 0.
        int code = -1;
        final Bundle extras = intent.getExtras();
        if (extras != null) code = extras.getInt("auth_logout_code");
        for (OnLogoutCallbacks callback : onLogoutCallbacks) {
            // The listener's class name is logged at error level before each invocation.
            LogHelper.e(callback.getClass().getSimpleName());
            callback.onCallback(code);
        }
    }

    /** 通过OnLogoutCallbacks的实例移除一个退出回调 */
    public void removeLogoutCallback(OnLogoutCallbacks onLogoutCallbacks) {
        this.onLogoutCallbacks.remove(onLogoutCallbacks);
    }

    /** 通过OnAuthCallbacks的实例移除一个登录回调 */
    public void removeOnLoginCallback(OnAuthCallbacks onAuthCallbacks) {
        this.onAuthCallbacks.remove(onAuthCallbacks);
    }

    /**
     * Sends a local broadcast with no extras.
     */
    public void setExitGameCallbackEvent(Activity context) {
        final Intent intent = new Intent(".ExitGameCallback");
        // setAction replaces the action passed to the constructor, so receivers must match the
        // value from Constant.getAction.
        intent.setAction(Constant.getAction(context, ".ExitGameCallback"));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /** 设置“退出”回调事件 */
    public void setLogoutResultCallbackEvent(Activity context) {
        final Intent intent = new Intent(".AuthLogoutEvent");
        // As with the exit event, the constructor's action is overwritten by the
        // Constant.getAction result.
        intent.setAction(Constant.getAction(context, ".AuthLogoutEvent"));
        // LOGOUT_SUCCESS is what notifyOnLogoutCallback reads back under the same
        // "auth_logout_code" key.
        intent.putExtra("auth_logout_code", ResultCode.LOGOUT_SUCCESS);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
