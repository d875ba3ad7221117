/*
 * Runs the anti-addiction timing service and turns its events into warning dialogs. The
 * constructor binds AntiAddictionTaskService only when AccountManager reports an auth token, and
 * hands the connection a callback that shows the warning dialog or forwards online-time state to
 * onAntiAddictionCallback. The three dialog methods build AntiAddictionAlertDialog.Builder
 * instances whose button listeners either log out and finish the dialog or reset the timeOutType,
 * onlineTimeOut and visitors flags and open real-name verification through
 * onAntiAddictionCallback. startTask forwards to the connection, which only acts once the service
 * is connected.
 */
package com.ixtalor.sdk.addiction;

import android.app.Activity;
import android.content.Context;

import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.core.util.ServiceHelper;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.data.db.AccountManager;

import java.util.concurrent.atomic.AtomicReference;

/**
 * This is the Provider of the XT Channel SDK Anti Addiction Service.
 */
@SuppressWarnings("FieldCanBeLocal")
public class AntiAddictionProvider implements IAntiAddictionProvider {

    /**
     * Set only when the constructor binds, so finishTask unbinds only a connection that was
     * actually bound.
     */
    private final AtomicReference<AntiAddictionTaskConnection> boundConnection = new AtomicReference<>(null);
    private AntiAddictionTaskConnection taskConnection;
    /**
     * Optional; every use checks it for null, so events and real-name requests are dropped until a
     * callback is set.
     */
    protected OnAntiAddictionResultCallback onAntiAddictionCallback;
    private boolean timeOutType;
    private boolean onlineTimeOut;
    private boolean visitors;

    public AntiAddictionProvider(Context context) {
        // Without an auth token nothing is bound, and later startTask calls reach a connection
        // whose service is null and do nothing.
        if (AccountManager.with().isAuthToken()) {
            AntiAddictionTaskConnection connection = getTaskConnection();
            this.boundConnection.set(connection);
            ServiceHelper.bindService(AntiAddictionTaskService.class, connection, Context.BIND_AUTO_CREATE);
            // The connection keeps this callback and passes it to the service in
            // onServiceConnected, which only does so if the callback is already stored when the
            // binding completes.
            connection.setTaskServiceCallback(new OnAntiAddictionWorkerCallback() {
                @Override
                public void onAntiAddiction(boolean identity) {
                    LogHelper.e("弹出防沉迷警告弹框");
                    // The service's identity flag selects the dialog variant; the timeOut argument
                    // is always false here.
                    showAntiAddictionAlertDialog(context, identity, false);
                }

                @Override
                public void onlineTimeState(int state) {
                    if (onAntiAddictionCallback != null) {
                        onAntiAddictionCallback.onlineTimeState(state);
                    }
                }
            });
        }
    }

    /**
     * Creates the connection lazily and reuses it, so the constructor, startTask and onDestroy all
     * work on the same instance.
     */
    private AntiAddictionTaskConnection getTaskConnection() {
        if (taskConnection == null) {
            taskConnection = new AntiAddictionTaskConnection();
        }
        return taskConnection;
    }

    @Override
    public void finishTask(Context context) {
        // Unbinds only when a binding was made and a non-null context is passed.
        if (this.boundConnection.get() != null && context != null) {
            ServiceHelper.unbindService(this.boundConnection.get());
        }
    }

    @Override
    public void setOnAntiAddictionCallback(OnAntiAddictionResultCallback onAntiAddictionCallback) {
        this.onAntiAddictionCallback = onAntiAddictionCallback;
    }

    @Override
    public IAntiAddictionProvider setOnlineTimeOut(boolean onlineTimeOut) {
        this.onlineTimeOut = onlineTimeOut;
        return this;
    }

    @Override
    public IAntiAddictionProvider setTimeOutType(boolean timeOutType) {
        this.timeOutType = timeOutType;
        return this;
    }

    @Override
    public IAntiAddictionProvider setVisitors(boolean visitors) {
        this.visitors = visitors;
        return this;
    }

    @Override
    public void showAntiAddictionAlertDialog(Context context, boolean antiAddiction, boolean timeOut) {
        LogHelper.d("防沉迷警告弹框，玩家在线时长触发防沉迷限制");
        // With antiAddiction true the dialog shows the description string as HTML with only a 关闭
        // button; with false it shows the online-time-out string as plain text with a visible 实名认证
        // cancel button and a 我知道了 confirm button.
        String content = ResHelper.getString(context, antiAddiction ? "xt_string_anti_addiction_description" : "xt_string_online_time_out");
        new AntiAddictionAlertDialog.Builder()
            .setTitle(antiAddiction ? "防沉迷保护提示" : "操作提示")
            .setContent(content, antiAddiction)
            .setCancelButtonEnable(!antiAddiction)
            .setCancelButton("实名认证", new Callback.Callable<Activity>() {
                @Override
                public void call(Activity activity) {
                    // Finishes the dialog, marks the player as a visitor, clears both timeout
                    // flags, then asks the callback to show real-name verification with visitors
                    // true and both timeout flags false.
                    activity.finish();
                    setVisitors(true);
                    setOnlineTimeOut(false);
                    setTimeOutType(false);
                    if (onAntiAddictionCallback != null) {
                        onAntiAddictionCallback.showRealNameAlertDialog(activity, true, false, false);
                    }
                }
            })
            .setConfirmButtonEnable(true)
            .setConfirmButton(antiAddiction? "关闭" : "我知道了", new Callback.Callable<Activity>() {
                @Override
                public void call(Activity activity) {
                    // Logs the player out before finishing the dialog, for both variants of this
                    // dialog.
                    XTApiManager.with().logout();
                    activity.finish();
                }
            })
            .show();
    }

    @Override
    public void showNonRealNamePlayerTimeOutOnlineDialog(Context context) {
        // Only the confirm button is shown; timeOutType picks both its label and the content
        // string, true giving 实名认证 with the online-time-out text, false giving 关闭 with the
        // anti-addiction text.
        LogHelper.d("已实名玩家在线超时，触发防沉迷警告，弹出防沉迷警告弹框");
        new AntiAddictionAlertDialog.Builder()
            .setTitle("防沉迷保护提示")
            .setContent(ResHelper.getString(context, timeOutType ? "xt_string_online_time_out" : "xt_string_anti_addiction_text"))
            .setCancelButtonEnable(false)
            .setConfirmButtonEnable(true)
            .setConfirmButton(timeOutType ? "实名认证" : "关闭", new Callback.Callable<Activity>() {
                @Override
                public void call(Activity activity) {
                    // Real-name verification opens only when timeOutType is true and a callback is
                    // set, and the dialog is left open in that case; if timeOutType is true but no
                    // callback is set, the button logs out and finishes the dialog despite its
                    // label.
                    if (timeOutType && onAntiAddictionCallback != null) {
                        setTimeOutType(true);
                        onAntiAddictionCallback.showRealNameAlertDialog(activity, visitors, onlineTimeOut, true);
                    } else {
                        XTApiManager.with().logout();
                        activity.finish();
                    }
                }
            })
            .show();
    }

    @Override
    public void showRealNamePlayerOnlineTimeOutDialog(Context context) {
        LogHelper.d("已实名玩家在线超时，触发防沉迷警告，弹出防沉迷警告弹框");
        // Shows the HTML description with the tips line visible and a single 关闭 button that logs
        // out and finishes the dialog.
        new AntiAddictionAlertDialog.Builder()
            .setTitle("防沉迷保护提示")
            .setContent(ResHelper.getString(context, "xt_string_anti_addiction_description"), true)
            .setShowTips(true)
            .setCancelButtonEnable(false)
            .setConfirmButtonEnable(true)
            .setConfirmButton("关闭", new Callback.Callable<Activity>() {
                @Override
                public void call(Activity activity) {
                    LogHelper.d("已实名玩家在线超时，触发防沉迷警告，点击关闭按钮");
                    XTApiManager.with().logout();
                    activity.finish();
                }
            })
            .show();
    }

    @Override
    public void startTask(boolean identity) {
        // Defaults isDelay to true.
        startTask(identity, true);
    }

    @Override
    public void startTask(boolean identity, boolean isDelay) {
        // Does nothing until the service has connected, since the connection drops calls while its
        // service is null.
        this.getTaskConnection().startTask(identity, isDelay);
    }

    @Override
    public void onDestroy() {
        // Unbinds whichever connection getTaskConnection returns, whether or not the constructor
        // bound it.
        if (this.getTaskConnection() != null) {
            ServiceHelper.unbindService(this.getTaskConnection());
        }
    }
}
