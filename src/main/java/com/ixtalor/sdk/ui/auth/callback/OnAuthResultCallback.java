/*
 * Receives the result of an authorization login: the account and its AuthType on success, or a
 * numeric code and error text on failure.
 */
package com.ixtalor.sdk.ui.auth.callback;

import com.ixtalor.sdk.data.model.Account;
import com.ixtalor.sdk.ui.auth.AuthType;

public interface OnAuthResultCallback {
    /** 授权登录成功 */
    void onAuthSuccess(Account account, AuthType authType);
    /** 授权登录失败 */
    void onAuthFailure(int code, String error);
}
