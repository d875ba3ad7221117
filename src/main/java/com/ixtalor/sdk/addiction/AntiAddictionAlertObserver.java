package com.ixtalor.sdk.addiction;

import android.app.Activity;

/**
 * 防沉迷消息回调
 */
public interface AntiAddictionAlertObserver {
    /**
     * 取消按钮点击事件
     * @param activity Activity
     */
    void onCancelClick(Activity activity);

    /**
     * 确认按钮点击事件
     * @param activity Activity
     */
    void onConfirmClick(Activity activity);
}
