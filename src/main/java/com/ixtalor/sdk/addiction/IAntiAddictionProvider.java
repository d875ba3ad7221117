package com.ixtalor.sdk.addiction;

import android.content.Context;

/**
 * Front end for the anti-addiction flow: it holds the dialog state flags and starts or stops
 * polling.
 */
public interface IAntiAddictionProvider {
    /**
     * 强行终止防沉迷任务
     */
    void finishTask(Context context);

    void onDestroy();

    void setOnAntiAddictionCallback(OnAntiAddictionResultCallback callback);

    /**
     * Setters return this so flags can be chained before a dialog is shown.
     */
    IAntiAddictionProvider setOnlineTimeOut(boolean onlineTimeOut);

    IAntiAddictionProvider setTimeOutType(boolean timeOutType);

    /**
     * 设置游客状态
     */
    IAntiAddictionProvider setVisitors(boolean visitors);

    /**
     * 显示防沉迷结果视图
     *
     * @param activity 上下文
     * @param identity 是否已完成实名认证
     * @param timeOut  在线时长是否超时
     */
    void showAntiAddictionAlertDialog(Context activity, boolean identity, boolean timeOut);

    /**
     * 显示游客超时登录弹窗
     */
    void showNonRealNamePlayerTimeOutOnlineDialog(Context context);

    /**
     * 显示实名认证玩家弹窗
     */
    void showRealNamePlayerOnlineTimeOutDialog(Context context);

    /**
     * 开启防沉迷任务
     *
     * @param identity 玩家实名状态
     */
    void startTask(boolean identity);

    /**
     * 开启防沉迷任务
     *
     * @param identity 玩家实名状态
     * @param isDelay  防沉迷轮询任务是否延迟
     */
    void startTask(boolean identity, boolean isDelay);
}
