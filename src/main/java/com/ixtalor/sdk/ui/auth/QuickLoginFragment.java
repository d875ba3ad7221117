/*
 * Runs the username-and-password screen, which registers a new account and then logs in with it.
 * On start it asks the server for a generated username, fills the account field with it and clears
 * the password. Registering checks both fields locally and posts them with channel and device
 * details. On success it calls doLogin with the username the server returned and the password that
 * was entered. The login result is saved through AccountManager and reported to
 * OnAuthResultCallback. An icon toggles password visibility, and a separate link passes a
 * formatted authorization URL to Constant.start3011APP.
 */
package com.ixtalor.sdk.ui.auth;

import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.channel.Channel;
import com.ixtalor.core.channel.ChannelReader;
import com.ixtalor.core.util.DeviceHelper;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.PreferencesHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.Constant;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.Account;
import com.ixtalor.sdk.ui.auth.callback.OnAuthResultCallback;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class QuickLoginFragment extends BaseFragment {
    private LoadingDialogWrapper loadingDialog;
    private EditText xtEditAccount;
    private EditText xtEditPassword;
    private ImageView xtLookPwdIcon;
    private TextView xtRegister;
    private TextView xtAppAuthorization;
    /**
     * When this is null, login outcomes are dropped; registration and username generation never
     * use it.
     */
    private OnAuthResultCallback onAuthResultCallback;

    /**
     * name is final because the save callback reads it; the password is only placed in the
     * request.
     */
    private void doLogin(final String name, String password) {
        Map<String, String> postParams = new HashMap<>();
        postParams.put("username", name);
        postParams.put("password", password);
        // The cancel, error and success paths each dismiss the dialog.
        loadingDialog.show();
        ClientRequest.with().post(HostConstants.login, postParams, new Callback.PrepareCallback<String, ResultBody<Account>>() {
            @Override
            public ResultBody<Account> prepare(String rawResult) throws Throwable {
                return Account.format(rawResult);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                loadingDialog.dismiss();
                if (onAuthResultCallback != null) {
                    // -1 means cancellation or error, -2 a failed local save, and any other code
                    // comes from the server.
                    onAuthResultCallback.onAuthFailure(-1, "网络异常");
                }
            }

            @Override
            public void onError(Throwable ex, boolean flag) {
                loadingDialog.dismiss();
                if (onAuthResultCallback != null) {
                    onAuthResultCallback.onAuthFailure(-1, "网络异常");
                }
            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onSuccess(ResultBody<Account> result) {
                // QUICK is stored as the auth mode on any response, whatever its code.
                PreferencesHelper.getDefault().put(AuthSwitcherDialog.KEY_AUTH_MODE, AuthType.QUICK.name());
                loadingDialog.dismiss();
                if (result.getCode() == ResultBody.SUCCESS) {
                    final Account account = result.getData();
                    // Success is reported only after the save returns true; false becomes failure
                    // -2.
                    AccountManager.with().save(account, name, AuthType.QUICK, new Callback.Callable<Boolean>() {
                        @Override
                        public void call(Boolean success) {
                            if (onAuthResultCallback != null) {
                                if (success) {
                                    onAuthResultCallback.onAuthSuccess(account, AuthType.QUICK);
                                } else {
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
        });
    }

    public static QuickLoginFragment getDefault() {
        return new QuickLoginFragment();
    }

    /**
     * Sends no parameters and uses the post overload that takes no map.
     */
    private void getGenerateUsername() {
        loadingDialog.show();
        ClientRequest.with().post(HostConstants.getGenerateUsername, new Callback.PrepareCallback<String, ResultBody<String>>() {
            @Override
            public ResultBody<String> prepare(String rawResult) throws Throwable {
                // Builds the ResultBody by hand: optInt gives 0 and optString gives "" when a key
                // is missing, and data is attached only when the code equals SUCCESS.
                JSONObject jsonObject = new JSONObject(rawResult);
                int code = jsonObject.optInt("code");
                String msg = jsonObject.optString("msg");
                ResultBody<String> resultBody;
                if (code == ResultBody.SUCCESS) {
                    String data = jsonObject.optString("data");
                    resultBody = ResultBody.create(data, code, msg);
                } else {
                    resultBody = ResultBody.create(code, msg);
                }
                return resultBody;
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                LogHelper.d("生成账号失败：" + cex.getMessage());
                loadingDialog.dismiss();
            }

            @Override
            public void onError(Throwable ex, boolean flag) {
                LogHelper.d("生成账号失败：" + ex.getMessage());
                loadingDialog.dismiss();
            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onSuccess(ResultBody<String> result) {
                loadingDialog.dismiss();
                // The password is cleared on every response, but the account field is replaced
                // only on SUCCESS.
                xtEditPassword.getText().clear();
                if (result.getCode() == ResultBody.SUCCESS) {
                    xtEditAccount.setText(result.getData());
                }
            }
        });
    }

    private void registerAccount() {
        // Spaces are removed the same way as in login, so the checks and the request both see the
        // compacted name.
        final String username = TextHelper.getEditText(xtEditAccount).replaceAll(" +", "");
        // Every failed check stores its message here and falls through to the single toast at the
        // end; only the request path returns early.
        String message;
        if (TextHelper.isEmpty(username)) {
            message = "用户名不能为空";
        } else if (!TextHelper.verifyAccount(username)) {
            message = "用户名为字母开头的6-15位数字、字母组合";
        } else {
            final String password = TextHelper.getEditText(xtEditPassword).replaceAll(" +", "");
            if (TextHelper.isEmpty(password)) {
                message = "请设置密码";
            } else if (TextHelper.verifyPassword(password)) {
                Map<String, String> postParams = new HashMap<>();
                // This flow registers by username only, so the mobile, SMS code and email fields
                // are sent empty.
                postParams.put("mobile", "");
                postParams.put("sms_code", "");
                postParams.put("username", username);
                postParams.put("password", password);
                postParams.put("email", "");

                // The channel supplies both the promote id and the promote account name.
                final Channel channel = ChannelReader.with().getChannel();

                postParams.put("promote_id", channel.getChannelId());
                postParams.put("promote_account", channel.getChannelName());
                postParams.put("mobileconfig", DeviceHelper.getDeviceInfo());
                loadingDialog.show();
                ClientRequest.with().post(HostConstants.register, postParams, new Callback.PrepareCallback<String, ResultBody<Account>>() {
                    @Override
                    public ResultBody<Account> prepare(String rawResult) throws Throwable {
                        return Account.format(rawResult);
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                        // A failed registration only shows a toast and logs; the result callback
                        // is not told.
                        ToastHelper.show("网络异常");
                        LogHelper.e(cex.getMessage());
                        loadingDialog.dismiss();
                    }


                    @Override
                    public void onError(Throwable ex, boolean flag) {
                        ToastHelper.show("网络异常");
                        LogHelper.e(ex.getMessage());
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onFinished() {

                    }

                    @Override
                    public void onSuccess(ResultBody<Account> result) {
                        loadingDialog.dismiss();
                        if (result.getCode() == ResultBody.SUCCESS) {
                            ToastHelper.show("注册成功");
                            Account account = result.getData();
                            // Logs in with the username returned by the server and the password
                            // entered locally; that second request shows its own dialog.
                            doLogin(account.getUsername(), password);
                        } else {
                            LogHelper.e("注册失败:" + result.getMsg());
                            ToastHelper.show(result.getMsg());
                        }
                    }

                });
                // Returning here skips the final toast, which is meant only for validation
                // failures.
                return;
            } else {
                // Reads the tip text by resource name.
                message = getString("xt_string_pwd_format_tips");
            }
        }
        ToastHelper.show(message);
    }

    /**
     * Toggles the password between shown and hidden. The key listener reports
     * TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or TYPE_TEXT_VARIATION_PASSWORD, each without a class
     * bit.
     */
    private void setPasswordEye(EditText passwordEdit) {
        String drawableName;
        //密码可见性
        if (InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD == passwordEdit.getInputType()) {
            // Both key listeners accept only ASCII digits and letters, so no other character can
            // be typed into the password.
            passwordEdit.setKeyListener(new DigitsKeyListener() {
                @Override
                protected char[] getAcceptedChars() {
                    return "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
                }

                @Override
                public int getInputType() {
                    return InputType.TYPE_TEXT_VARIATION_PASSWORD;
                }
            });
            // Masks the characters and shows the closed-eye icon.
            passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            drawableName = "xt_password_unlook";
        } else {
            passwordEdit.setKeyListener(new DigitsKeyListener() {
                @Override
                protected char[] getAcceptedChars() {
                    return "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
                }

                @Override
                public int getInputType() {
                    return InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
                }
            });
            // Shows the characters unmasked while keeping return characters hidden.
            passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            drawableName = "xt_password_look";
        }
        xtLookPwdIcon.setImageDrawable(getDrawable(drawableName));
        // Places the cursor after the last character once the field has been toggled.
        passwordEdit.setSelection(passwordEdit.getText().toString().length());
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_quick_login";
    }

    @Override
    protected void initData() {
        // The only start-up work is fetching a generated username, which fills the account field
        // when it arrives.
        getGenerateUsername();
    }

    @Override
    protected void initView(View rootView) {
        loadingDialog = LoadingDialogWrapper.create(getActivity());
        xtEditAccount = findViewById(rootView, "xt_edit_account");
        xtEditPassword = findViewById(rootView, "xt_edit_password");
        xtLookPwdIcon = findViewById(rootView, "xt_rl_look_pwd_icon");
        xtRegister = findViewById(rootView, "xt_tv_register");
        xtAppAuthorization = findViewById(rootView, "xt_app_authorization");

        xtRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                registerAccount();
            }
        });
        xtLookPwdIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPasswordEye(xtEditPassword);
            }
        });
        xtAppAuthorization.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // String.format fills the template from Constant.getAppAuthUrl() with
                // "authorization", and the result is passed to Constant.start3011APP with the
                // activity.
                Constant.start3011APP(getActivity(), String.format(Constant.getAppAuthUrl(), "authorization"));
            }
        });
    }

    /**
     * Needed for doLogin's results to reach anyone; registration never reports through it.
     */
    public void setOnAuthResultCallback(OnAuthResultCallback onAuthResultCallback) {
        this.onAuthResultCallback = onAuthResultCallback;
    }
}
