/*
 * Collects an account and password, posts them to the login endpoint and reports the outcome
 * through an OnAuthResultCallback. initView binds the fields and buttons. initData needs the
 * account field and the arrow from initView; it attaches a dropdown of saved login records, and
 * choosing an entry fills the account field. A successful server reply is saved through
 * AccountManager, and the callback hears of success only after that save reports true; server,
 * network and save failures each reach onAuthFailure with their own code. The forgot-password link
 * chains a ForgetPasswordDialog into a ResetPasswordDialog that receives the mobile, SMS code and
 * token.
 */
package com.ixtalor.sdk.ui.auth;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.callback.OnConsumer;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.PreferencesHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.Account;
import com.ixtalor.sdk.data.model.LoginRecord;
import com.ixtalor.sdk.ui.auth.callback.OnAuthResultCallback;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;

import java.util.HashMap;
import java.util.Map;

public class AccountLoginFragment extends BaseFragment {
    private LoadingDialogWrapper loadingDialog;
    private ImageView loginExtendArrow;
    private LoginRecordWindow loginRecordWindow;
    private OnAuthResultCallback onAuthResultCallback;
    private EditText xtEditAccount;
    private EditText xtEditPassword;
    private ImageView xtLookPwdIcon;

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_pwd_login";
    }

    @Override
    protected void initData() {
        loginRecordWindow = new LoginRecordWindow(getActivity());

        // The account field's parent view, not the field itself, is passed as the popup's anchor.
        loginRecordWindow.create((View) xtEditAccount.getParent());

        loginRecordWindow.setOnItemClickCallback(new OnConsumer<LoginRecord>() {
            @Override
            public void accept(LoginRecord loginRecord) {
                xtEditAccount.setText(loginRecord.getAccount());
            }
        });

        loginRecordWindow.setOnDismissCallback(new Runnable() {
            @Override
            public void run() {
                // Resets the arrow whenever the popup closes by any route, such as a tap outside;
                // the arrow's selected flag is left as it was.
                loginExtendArrow.animate().rotationX(0.f).start();
            }
        });

        ViewHelper.setSingleClick(loginExtendArrow, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean selected = true;

                // Either the selected flag or the popup's own showing state counts as open, so a
                // click then closes it; rotationX 180 flips the arrow while the list is shown.
                if (v.isSelected() || loginRecordWindow.isShowing()) {
                    // 如果已经点过
                    loginExtendArrow.animate().rotationX(0.f).start();
                    loginRecordWindow.dismiss();

                    selected = false;
                } else {
                    loginExtendArrow.animate().rotationX(180.f).start();
                    loginRecordWindow.show();
                }

                v.setSelected(selected);
            }
        });
    }

    @Override
    protected void initView(View root) {
        this.loadingDialog = LoadingDialogWrapper.create(getActivity());
        this.xtEditAccount = findViewById(root, "xt_edit_account");
        this.loginExtendArrow = findViewById(root, "xt_rl_record_icon");

        this.xtEditPassword = findViewById(root, "xt_edit_password");
        // 密码可见按钮
        this.xtLookPwdIcon = findViewById(root, "xt_rl_look_pwd_icon");
        xtLookPwdIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPasswordEye(xtEditPassword);
            }
        });

        // 忘记密码
        View xtForgetPassword = findViewById(root, "xt_forget_password");
        ViewHelper.setSingleClick(xtForgetPassword, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgetPasswordDialog();
            }
        });

        // 登录按钮
        View xtTvLogin = findViewById(root, "xt_tv_login");
        ViewHelper.setSingleClick(xtTvLogin, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin();
            }
        });
    }

    public void setOnAuthResultCallback(OnAuthResultCallback onAuthResultCallback) {
        this.onAuthResultCallback = onAuthResultCallback;
    }

    private void doLogin() {
        // Every run of spaces is removed, not just trimmed, so "138 0000 1111" becomes
        // "13800001111" and an input of only spaces becomes empty.
        String account = TextHelper.getEditText(this.xtEditAccount).replaceAll(" +", "");
        if (TextHelper.isEmpty(account)) {
            ToastHelper.show("请输入3011账号或手机号!");
            return;
        }

        // The password is stripped of spaces the same way before the empty check, so spaces typed
        // inside it are never sent.
        String password = TextHelper.getEditText(this.xtEditPassword).replaceAll(" +", "");
        if (TextHelper.isEmpty(password)) {
            ToastHelper.show("请输入账号密码!");
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("username", account);
        params.put("password", password);

        // Each of onSuccess, onCancelled and onError below dismisses this dialog.
        loadingDialog.show();
        ClientRequest.with().post(HostConstants.login, params, new Callback.PrepareCallback<String, ResultBody<Account>>() {
            @Override
            public ResultBody<Account> prepare(String result) throws Throwable {
                // Parses the raw response string into a ResultBody; the signature lets this
                // parsing throw.
                return Account.format(result);
            }

            @Override
            public void onSuccess(final ResultBody<Account> result) {
                // The auth mode is recorded as ACCOUNT before the result code is checked, so it is
                // stored even when the server rejects the login.
                PreferencesHelper.getDefault().put(AuthSwitcherDialog.KEY_AUTH_MODE, AuthType.ACCOUNT.name());
                loadingDialog.dismiss();

                if (result.getCode() == ResultBody.SUCCESS) {
                    final Account data = result.getData();
                    // The cleaned account text, not a value from the reply, is saved as the login
                    // name, and the callback waits for the save's Boolean result.
                    AccountManager.with().save(data, account, AuthType.ACCOUNT, new Callback.Callable<Boolean>() {
                        @Override
                        public void call(Boolean success) {
                            if (onAuthResultCallback != null) {
                                if (success) {
                                    onAuthResultCallback.onAuthSuccess(data, AuthType.ACCOUNT);
                                } else {
                                    // -2 marks a local save failure, which differs from the -1
                                    // used for network problems and from the server codes passed
                                    // through below.
                                    onAuthResultCallback.onAuthFailure(-2, "登录失败");
                                }
                            }
                        }
                    });

                } else {
                    LogHelper.e("登录失败:" + result.getMsg());
                    if (onAuthResultCallback != null) {
                        onAuthResultCallback.onAuthFailure(result.getCode(), result.getMsg());
                    }
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                // Cancellation and errors both report -1 with the same message, so the caller
                // cannot tell them apart by code.
                loadingDialog.dismiss();
                if (onAuthResultCallback != null) {
                    onAuthResultCallback.onAuthFailure(-1, "网络异常");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                loadingDialog.dismiss();
                if (onAuthResultCallback != null) {
                    onAuthResultCallback.onAuthFailure(-1, "网络异常");
                }
            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Returns a new instance on every call.
     */
    public static AccountLoginFragment getDefault() {
        return new AccountLoginFragment();
    }

    private void setPasswordEye(EditText editText) {
        String drawableName;
        // The toggle compares the exact combined input type, and any other value, including one
        // with extra flags, is treated as hidden and switched to visible; for example,
        // TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD becomes the visible variation with the
        // look icon.
        if (editText.getInputType() == (InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT)) {
            // 隐藏密码
            editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

            drawableName = "xt_password_unlook";
        } else {
            // 显示密码
            editText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);

            drawableName = "xt_password_look";
        }

        xtLookPwdIcon.setImageDrawable(getDrawable(drawableName));
        // Puts the cursor back at the end of the text after the input type change.
        editText.setSelection(editText.getText().toString().length());
    }

    private void showForgetPasswordDialog() {
        ForgetPasswordDialog forgetPasswordDialog = new ForgetPasswordDialog();
        // The callback is attached after showDialog and opens the reset dialog with the mobile,
        // SMS code and token it receives.
        forgetPasswordDialog.showDialog(getActivity().getFragmentManager());
        forgetPasswordDialog.setCallback(new ForgetPasswordDialog.OnForgetPasswordCallback() {
            @Override
            public void onCallback(String mobile, String smsCode, String token) {
                showResetPasswordDialog(mobile, smsCode, token);
            }
        });
    }

    /**
     * reset密码弹窗
     *
     * @param mobile
     * @param smsCode
     * @param token
     */
    private void showResetPasswordDialog(final String mobile, final String smsCode, final String token) {
        // The class's simple name is the fragment tag, and the three values travel in the
        // arguments bundle.
        String tag = ResetPasswordDialog.class.getSimpleName();
        Bundle bundle = ResetPasswordDialog.toBundle(mobile, smsCode, token);
        new ResetPasswordDialog().showDialog(getActivity().getFragmentManager(), tag, bundle);
    }
}
