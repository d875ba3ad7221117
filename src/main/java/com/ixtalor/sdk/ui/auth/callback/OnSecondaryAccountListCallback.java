package com.ixtalor.sdk.ui.auth.callback;

/**
 * Choices made in the small-account list shown at login.
 */
public interface OnSecondaryAccountListCallback {
    /** 添加小号 */
    void onAddSecondaryAccount();

    /** 使用所选小号登录 */
    void onLoginSecondaryAccount(String uid);

    /** 切换账号 */
    void onSwitcherAccount();
}
