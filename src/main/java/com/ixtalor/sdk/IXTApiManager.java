package com.ixtalor.sdk;

import android.app.Activity;
import android.content.Intent;

import com.ixtalor.core.util.ActivityOrientation;
import com.ixtalor.sdk.data.Option;
import com.ixtalor.sdk.data.OrderBody;
import com.ixtalor.sdk.data.RoleBody;

/**
 * This is the XT Channel SDK Core Api Manager Interface
 */
@SuppressWarnings("unused")
public interface IXTApiManager {

    /**
     * 注册游戏信息
     *
     * @param assetFileName assets中的配置文件名
     */
    void register(Activity activity, String assetFileName);

    /**
     * 注册游戏信息回调初始化是否成功
     *
     * @param callback 初始化结果回调函数
     */
    void register(Activity activity, String assetFileName, XTApiCallbacks.OnInitCallbacks callback);

    /**
     * 注册游戏信息
     *
     * @param activity Activity
     * @param option 初始化参数配置
     */
    void register(Activity activity, Option option);

    /**
     * 注册游戏信息回调初始化是否成功
     *
     * @param activity Activity
     * @param option 初始化参数配置
     * @param callback 初始化结果回调函数
     */
    void register(Activity activity, Option option, XTApiCallbacks.OnInitCallbacks callback);

    /**
     * 登录渠道服务器
     *
     * @param callbacks 登录结果回调函数
     */
    void login(XTApiCallbacks.OnAuthCallbacks callbacks);

    /**
     * 退出登录
     */
    void logout();

    /**
     * 实名认证回调
     *
     * @param listener 实名认证回调函数
     */
    void setOnRealNameAuthCallbacks(XTApiCallbacks.OnRealNameAuthCallbacks listener);

    /**
     * 自动登录
     */
    void startAutoLogin();

    /**
     * 获取切换账号后是否自动登录
     *
     * @return 自动登录状态
     */
    boolean isAfterSwitchAccountAutoLogin();

    /**
     * 设置切换账号后是否自动登录
     *
     * @param switchStatus true为开启，false为关闭
     */
    void setAfterSwitchAccountAutoLogin(boolean switchStatus);

    /**
     * 用户注销回调监听
     *
     * @param listener 注销监听
     */
    void setOnLogoutCallback(XTApiCallbacks.OnLogoutCallbacks listener);

    /**
     * 浮标是否正在展示
     *
     * @return true浮标已展示，false浮标未展示
     */
    boolean isShowingFloatWindow();

    /**
     * 是否在游戏中直接展示浮标
     *
     * @param show 是否显示浮标
     */
    void showFloatWindow(boolean show);

    /**
     * 切换浮标状态
     *
     * @param status true浮标已显示，false浮标未显示
     */
    void showMenu(boolean status);

    /**
     * 发起支付
     *
     * @param orderBody 订单信息
     * @param listener 充值回调接口
     */
    void recharge(OrderBody orderBody, XTApiCallbacks.OnRechargeResultCallbacks listener);

    /**
     * 设置退出游戏回调
     *
     * @param callback 退出游戏回调
     */
    void setOnExitGameCallback(XTApiCallbacks.OnExitGameCallbacks callback);

    /**
     * 弹出提示框询问是否退出游戏
     *
     * @param callback 接受结果回调
     */
    void showExitGameAlertDialog(XTApiCallbacks.OnExitGameCallbacks callback);

    /**
     * 通知渠道服务器用户在线 选人/创建/登录之类
     *
     * @param roleInfo 角色信息
     * @param callbacks 角色结果回调
     */
    void setUserPlayerCharacters(RoleBody roleInfo, XTApiCallbacks.OnUserPlayerCharactersCallbacks callbacks);

    /**
     * 设置当前屏幕状态方向
     *
     * @param screenOrientation 屏幕方向
     */
    void setScreenOrientation(ActivityOrientation screenOrientation);

    /**
     * 获取当前屏幕状态方向
     *
     * @return 屏幕方向
     */
    ActivityOrientation getScreenOrientation();

    /**
     * 弹出隐私政策协议提示对话框
     *
     * @param activity Activity
     * @param callbacks 授权回调
     */
    void showPrivacyAgreementDialog(Activity activity, XTApiCallbacks.OnAuthorizeCallbacks callbacks);

    /**
     * 弹出选择照片对话框
     *
     * @param callbacks 选取照片回调
     */
    void showPicture(XTApiCallbacks.OnPictureSelectedCallbacks callbacks);

    /**
     * 防沉迷回调监听
     *
     * @param listener 防沉迷回调监听
     */
    void setOnAntiAddictionCallbacks(XTApiCallbacks.OnAntiAddictionCallbacks listener);

    /**
     * 退出游戏
     */
    void exit();

    /**
     * 获取SDK版本号
     *
     * @return 版本号
     */
    String getVersion();

    /**
     * FragmentActivity or Activity 的 onActivityResult() 回调调用进行转发
     *
     * @param activity Activity
     * @param requestCode 请求标识
     * @param resultCode 回调结果状态
     * @param data Intent 回调结果参数
     */
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
