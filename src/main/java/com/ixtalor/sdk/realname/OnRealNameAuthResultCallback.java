package com.ixtalor.sdk.realname;

/**
 * 实名认证的结果回调
 */
public interface OnRealNameAuthResultCallback {

    /**
     * 实名认证完成
     *
     * @param auth 实名认证状态
     * @param pi   玩家唯一标识
     * @param name 真实姓名
     * @param card 身份证号码
     */
    void onRealNameAuthCompleted(int auth, String pi, String name, String card);

    /**
     * 实名认证取消
     */
    void onRealNameAuthCancel(boolean userCancel, boolean isVisitors, boolean isOnlineTimeOut);

    /**
     * 显示防沉迷弹框
     */
    void showAntiAddictionAlertDialog();

}
