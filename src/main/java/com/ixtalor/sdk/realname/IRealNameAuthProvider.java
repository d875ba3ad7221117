/*
 * Contract for showing real-name verification dialogs; the two setters return the provider so
 * calls can be chained, and outcomes go to the registered OnRealNameAuthResultCallback.
 */
package com.ixtalor.sdk.realname;

import android.app.Activity;
import android.content.Context;

public interface IRealNameAuthProvider {

    IRealNameAuthProvider setVisitors(boolean visitors);

    IRealNameAuthProvider setOnlineTimeOut(boolean onlineTimeOut);

    // 弹框提示实名标识
    void showRealNameAuthDialog(Activity activity, boolean isFinishCurrentActivity);

    void showRealNameAuthAlertDialog(Context context);

    void showRealNameAuthFailureDialog(Context context);

    /**
     * 数据处理结果通知
     */
    void setOnRealNameAuthResultCallback(OnRealNameAuthResultCallback onRealNameAuthResultCallback);

}
