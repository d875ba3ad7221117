package com.ixtalor.sdk.ui.auth;

import com.ixtalor.sdk.XTApiCallbacks;
import com.ixtalor.sdk.data.RoleBody;

/**
 * Entry points for account operations: showing the login UI, logging in and out, switch-account
 * behaviour, and reporting the player's role.
 */
public interface IUserApiProvider {

    /**
     * 显示登录界面
     */
    void showAuthDialog();

    /**
     * 登录操作
     *
     * @param callbacks 登录回调
     */
    void login(XTApiCallbacks.OnAuthCallbacks callbacks);

    /**
     * 注销登录
     */
    void logout(String token);

    /**
     * 是否切换账号后自动登录指定的账号
     *
     * @return 切换账号后自动登录指定的账号
     */
    boolean isAfterSwitchAccountAutoLogin();

    /**
     * 设置切换账号后自动登录指定的账号
     *
     * @param afterSwitchAccountAutoLogin 是否切换账号后自动登录指定的账号
     */
    void setAfterSwitchAccountAutoLogin(boolean afterSwitchAccountAutoLogin);

    /**
     * 设置用户角色登录
     * @param body 角色信息
     * @param callbacks 回调
     */
    void setUserPlayerCharacters(RoleBody body, XTApiCallbacks.OnUserPlayerCharactersCallbacks callbacks);

    /**
     * 销毁信息
     */
    void onDestroy();
}
