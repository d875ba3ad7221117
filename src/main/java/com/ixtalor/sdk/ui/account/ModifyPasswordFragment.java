/*
 * Change-password page where the user enters the old password and the new one twice. confirmModify
 * checks them in order and posts all three with the stored token. A do/while(false) block sends
 * the first failed check to a single toast, and the request path returns before that toast.
 * Success logs the user out through XTApiManager, an expired token opens the re-login dialog,
 * other failures show the server message, and the toolbar back arrow runs onBackCallback.
 */
package com.ixtalor.sdk.ui.account;

import android.view.View;
import android.widget.EditText;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.core.widget.MaterialToolBar;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.ui.auth.TokenExceedAlertDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * 修改密码页面
 */
public class ModifyPasswordFragment extends BaseFragment {
    private EditText xt_old_pwd;
    private EditText xt_new_pwd;
    private EditText xt_re_new_pwd;
    /**
     * Run by the toolbar back arrow; if it is null, the arrow does nothing.
     */
    private Runnable onBackCallback;

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_modify_password";
    }

    @Override
    protected void initView(View view) {
        MaterialToolBar toolbar = findViewById(view, "modify_password_toolbar");
        toolbar.setTitleSize(16);
        toolbar.setTitleCentered(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onBackCallback != null) {
                    onBackCallback.run();
                }
            }
        });
        xt_old_pwd = findViewById(view, "xt_old_pwd");
        xt_new_pwd = findViewById(view, "xt_new_pwd");
        xt_re_new_pwd = findViewById(view, "xt_re_new_pwd");
        ViewHelper.setSingleClick(findViewById(view, "xt_commit_change"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmModify();
            }
        });
    }

    private void confirmModify() {
        String message;
        do {
            String token = AccountManager.with().getToken();
            if (TextHelper.isEmpty(token)) {
                message = "请先登录";
                break;
            }
            // Spaces are stripped from every field, so "ab c" and "abc" are treated as the same
            // password.
            String oldPassword = TextHelper.getEditText(xt_old_pwd).replaceAll(" +", "");
            if (TextHelper.isEmpty(oldPassword)) {
                message = "请输入原密码";
                break;
            }
            String newPassword = TextHelper.getEditText(xt_new_pwd).replaceAll(" +", "");
            if (TextHelper.isEmpty(newPassword)) {
                message = "请输入新密码";
                break;
            } else if (!TextHelper.verifyPassword(newPassword)) {
                message = "新密码格式不正确";
                break;
            }
            String newPasswordAgain = TextHelper.getEditText(xt_re_new_pwd).replaceAll(" +", "");
            // The repeat is compared after the same space stripping; an empty repeat fails here
            // because the new password is already known to be non-empty.
            if (!newPassword.equals(newPasswordAgain)) {
                message = "两次输入的新密码不一致";
                break;
            } else {
                Map<String, String> params = new HashMap<>();
                params.put("token", token);
                params.put("old_password", oldPassword);
                params.put("new_password", newPassword);
                // The repeat is sent as well, even though it already equals newPassword.
                params.put("new_again_password", newPasswordAgain);
                ClientRequest.with().post(HostConstants.changePassword, params, new Callback.PrepareCallback<String, ResultBody<?>>() {
                    @Override
                    public void onSuccess(ResultBody<?> result) {
                        if (result.getCode() == ResultBody.SUCCESS) {
                            ToastHelper.show("修改密码成功请重新登录");
                            // After success the session is ended, matching the toast that asks the
                            // user to sign in again.
                            XTApiManager.with().logout();
                        } else if (result.getCode() == ResultBody.TOKEN_EXCEED) {
                            TokenExceedAlertDialog.show(getActivity());
                        } else {
                            ToastHelper.show("修改密码失败:" + result.getMsg());
                        }
                    }

                    // Cancellation and errors show the same network toast and log the message; no
                    // loading dialog is used here, so nothing needs dismissing.
                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                        ToastHelper.show("网络异常");
                        LogHelper.e(cex.getMessage());
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        ToastHelper.show("网络异常");
                        LogHelper.e(ex.getMessage());
                    }

                    @Override
                    public void onFinished() {
                    }

                    @Override
                    public ResultBody<?> prepare(String body) throws Throwable {
                        LogHelper.d("修改密码成功:" + body);
                        // ResultBody.format parses only the envelope; onSuccess uses just its code
                        // and message.
                        return ResultBody.format(body);
                    }
                });
                return;
            }
        } while (false);
        ToastHelper.show(message);
    }

    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }
}
