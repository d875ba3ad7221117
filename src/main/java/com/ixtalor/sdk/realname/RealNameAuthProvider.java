/*
 * Runs the real-name verification flow as a chain of dialogs: a warning alert, an editor dialog
 * and a failure alert, each able to open the next. Every outcome goes to the one callback
 * registered through the setter. The visitor flag decides the wording, whether a cancel button is
 * shown, and the flags passed to that callback. The click handlers read both flags when clicked,
 * not when shown, so set them through the chained setters before showing any dialog.
 */
package com.ixtalor.sdk.realname;

import android.app.Activity;
import android.content.Context;

import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.sdk.addiction.AntiAddictionAlertDialog;

/**
 * 实名认证接口提供器实现
 */
public class RealNameAuthProvider implements IRealNameAuthProvider {

    /**
     * 自定义实名认证结果回调事件
     */
    private OnRealNameAuthResultCallback onRealNameAuthCallback;
    /**
     * 是否为游客模式
     */
    private boolean isVisitors;
    /**
     * 是否在线/在玩时长超时
     */
    private boolean isOnlineTimeOut;

    @Override
    public void setOnRealNameAuthResultCallback(OnRealNameAuthResultCallback onRealNameAuthCallback) {
        this.onRealNameAuthCallback = onRealNameAuthCallback;
    }

    @Override
    public IRealNameAuthProvider setOnlineTimeOut(boolean onlineTimeOut) {
        this.isOnlineTimeOut = onlineTimeOut;
        return this;
    }

    @Override
    public IRealNameAuthProvider setVisitors(boolean visitors) {
        this.isVisitors = visitors;
        return this;
    }

    @Override
    public void showRealNameAuthAlertDialog(Context context) {
        LogHelper.d("弹出实名认证警告弹框");
        // Visitor mode shows the hint text; otherwise the mandatory-verification text is used.
        String content = ResHelper.getString(context, (isVisitors) ? "xt_string_auth_hint_info" : "xt_string_mandatory_auth");
        new AntiAddictionAlertDialog.Builder()
                .setTitle("实名认证")
                .setContent(content)
                .setCancelButtonEnable(isVisitors)
                .setCancelButton("游客", activity -> {
                    LogHelper.d("实名认证警告弹框——>以游客身份进入");
                    // The alert's activity is finished before the callback runs, so the caller
                    // sees the dialog already closed.
                    activity.finish();
                    if (onRealNameAuthCallback != null) {
                        // The first argument is true when the cancel came from this warning alert
                        // and false when it came from the failure dialog.
                        onRealNameAuthCallback.onRealNameAuthCancel(true, isVisitors, isOnlineTimeOut);
                    }
                })
                .setConfirmButtonEnable(true)
                .setConfirmButton("实名认证", activity -> {
                    LogHelper.d("实名认证警告弹框——>开始认证");
                    // Passing true makes the editor finish this alert's activity once verification
                    // succeeds.
                    showRealNameAuthDialog(activity, true);
                })
                .show();
    }

    @Override
    public void showRealNameAuthDialog(Activity activity, boolean isFinishCurrentActivity) {
        LogHelper.d("弹出实名认证信息编辑弹框");
        String tag = RealNameAddictionEditorDialog.class.getSimpleName();
        RealNameAddictionEditorDialog dialog = new RealNameAddictionEditorDialog();
        // The editor is shown with its class simple name as the fragment tag, and its result
        // listener is attached right after.
        dialog.showDialog(activity.getFragmentManager(), tag);
        dialog.setOnRealNameAuthResultCallback(new RealNameAddictionEditorDialog.OnRealNameAuthResultCallback() {
            @Override
            public void onAuthSuccess(int authState, String pi, String realName, String idCard) {
                LogHelper.d("实名认证编辑弹框——>认证完成");
                // dismissAllowingStateLoss still closes the dialog if the activity's state has
                // already been saved.
                dialog.dismissAllowingStateLoss();
                // The host activity is closed only when the caller asked for it. Both alert
                // buttons that open the editor ask for this.
                if (isFinishCurrentActivity) {
                    activity.finish();
                }
                if (onRealNameAuthCallback != null) {
                    onRealNameAuthCallback.onRealNameAuthCompleted(authState, pi, realName, idCard);
                }
            }

            @Override
            public void onAuthFailure() {
                LogHelper.d("实名认证编辑弹框——>认证失败");
                // On failure the editor stays open and the failure alert opens on the same
                // activity.
                showRealNameAuthFailureDialog(activity);
            }

            @Override
            public void showAntiAddictionAlertDialog() {
                LogHelper.d("实名认证编辑弹框——>玩家不满足条件，弹出防沉迷弹框");
                if (onRealNameAuthCallback != null) {
                    // The request is only passed on here. The editor is neither dismissed nor its
                    // activity finished.
                    onRealNameAuthCallback.showAntiAddictionAlertDialog();
                }
            }
        });
    }

    @Override
    public void showRealNameAuthFailureDialog(Context context) {
        LogHelper.d("弹出防沉迷警告弹框");
        // The visitor title also tells the player that guest mode is still open to them.
        String title = (isVisitors) ? "认证失败,未实名玩家可选择游客模式进行试玩" : "认证失败";
        String content = ResHelper.getString(context, (isVisitors) ? "xt_string_auth_failure_content" : "xt_string_auth_failure_content_1");
        new AntiAddictionAlertDialog.Builder()
                .setTitle(title)
                .setContent(content)
                .setCancelButtonEnable(isVisitors)
                .setCancelButton("返回实名认证", activity -> {
                    LogHelper.d("防沉迷警告弹框——>返回实名认证");
                    showRealNameAuthDialog(activity, true);
                })
                .setConfirmButtonEnable(true)
                .setConfirmButton(isVisitors ? "进入游客模式" : "实名认证", activity -> {
                    // Confirm has two roles. In visitor mode it enters guest mode; otherwise it
                    // reopens the editor.
                    if (isVisitors) {
                        LogHelper.d("防沉迷警告弹框——>进入游客模式");
                        activity.finish();
                        if (onRealNameAuthCallback != null) {
                            // This branch only runs in visitor mode, so the visitor flag is passed
                            // as a constant true. false marks the failure dialog as the source.
                            onRealNameAuthCallback.onRealNameAuthCancel(false, true, isOnlineTimeOut);
                        }
                    } else {
                        LogHelper.d("防沉迷警告弹框——>实名认证");
                        showRealNameAuthDialog(activity, true);
                    }
                })
                .show();
    }

}
