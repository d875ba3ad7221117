/*
 * Stand-in for the union SDK host's plug-in base class. The union host program that loads channel
 * plug-ins can't be had here, so this plain host records and prints every notification that a
 * plug-in sends it (login, pay, logout), runs its sign-in check plainly from its arguments, and
 * holds the current activity and user that the host side sets. Only the members that
 * G3011SDKPlugin calls or overrides are here.
 */
package com.elbeto.sdk.union.bridge;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.elbeto.sdk.union.api.OnExitListener;
import com.elbeto.sdk.union.api.PayInfo;
import com.elbeto.sdk.union.api.RoleInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public abstract class AbsSDKPlugin {

    /**
     * A step of the host's event chain; the plug-in reports the step's outcome through it.
     */
    public interface OnEventChainListener {
        void onExecute(boolean isSuccess, String msg);
    }

    /**
     * The game's listener for a logout that the SDK starts.
     */
    public interface OnSdkLogoutListener {
        void onLogout(Object data);
    }

    /**
     * The answer of the host's sign-in check.
     */
    public static class TokenVerifyResponse {
        private final boolean success;
        private final String respMsg;
        private final String userId;
        private final String token;

        public TokenVerifyResponse(boolean success, String respMsg, String userId, String token) {
            this.success = success;
            this.respMsg = respMsg;
            this.userId = userId;
            this.token = token;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getRespMsg() {
            return respMsg;
        }
    }

    private final List<String> notifications = new ArrayList<>();
    private volatile Activity currentActivity;
    private volatile UserInfo currentUser;
    private volatile OnSdkLogoutListener onSdkLogoutListener;

    public AbsSDKPlugin(Context context) {
    }

    public abstract void onApplicationCreate(Application application);

    public abstract void onUSDKInit();

    public abstract void onCreate(Activity activity);

    public abstract void onStart(Activity activity);

    public abstract void onRestart(Activity activity);

    public abstract void onPause(Activity activity);

    public abstract void onResume(Activity activity);

    public abstract void onStop(Activity activity);

    public abstract void onDestroy(Activity activity);

    public abstract void onNewIntent(Activity activity, Intent intent);

    public abstract void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    public abstract void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

    public abstract void onBackPressed(Activity activity);

    public abstract void login(Activity activity);

    public abstract void logout(Activity activity);

    public abstract void pay(Activity activity, PayInfo payInfo);

    public abstract void onReportRoleInfo(RoleInfo roleInfo);

    public abstract void exit(Activity activity, RoleInfo roleInfo, OnExitListener onExitListener);

    protected void debug(String msg) {
        System.out.println("[union host] " + getClass().getSimpleName() + ": " + msg);
    }

    private void record(String notification) {
        synchronized (notifications) {
            notifications.add(notification);
        }
        System.out.println("[union host] notified: " + notification);
    }

    /**
     * What the plug-in has notified the host so far, oldest first.
     */
    public List<String> getNotifications() {
        synchronized (notifications) {
            return new ArrayList<>(notifications);
        }
    }

    protected void notifyLoginSuccess(UserInfo userInfo) {
        record("loginSuccess " + userInfo);
    }

    protected void notifyLoginFailed(String msg) {
        record("loginFailed " + msg);
    }

    protected void notifyPaySuccess() {
        record("paySuccess");
    }

    protected void notifyPayFailed(String msg) {
        record("payFailed " + msg);
    }

    protected boolean isLogin() {
        return currentUser != null;
    }

    protected void setCurrentUser(UserInfo userInfo) {
        currentUser = userInfo;
    }

    public UserInfo getCurrentUser() {
        return currentUser;
    }

    protected OnSdkLogoutListener getOnSdkLogoutListener() {
        return onSdkLogoutListener;
    }

    /**
     * Set by the game through the host.
     */
    public void setOnSdkLogoutListener(OnSdkLogoutListener listener) {
        onSdkLogoutListener = listener;
    }

    protected Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Set by the host when the game's activity comes to the front.
     */
    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    protected void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * The host's sign-in check: the token passes when the arguments name the same user and carry a
     * token.
     */
    protected TokenVerifyResponse tokenVerify(Activity activity, String userId, Hashtable<String, Object> args) {
        Object argUserId = args.get("user_id");
        Object token = args.get("token");
        if (TextUtils.isEmpty(userId) || !userId.equals(argUserId)) {
            return new TokenVerifyResponse(false, "user_id mismatch", userId, null);
        }
        if (token == null || TextUtils.isEmpty(token.toString())) {
            return new TokenVerifyResponse(false, "token is empty", userId, null);
        }
        return new TokenVerifyResponse(true, "ok", userId, token.toString());
    }

    protected UserInfo createUsdkUserInfo(TokenVerifyResponse response) {
        return new UserInfo(response.userId, response.token);
    }
}
