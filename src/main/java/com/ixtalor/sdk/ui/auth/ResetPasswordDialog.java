/*
 * Collects a new password twice, checks it locally and posts it to the forget-password endpoint
 * together with the phone number, SMS code and token received through the fragment arguments.
 * Callers build those arguments with toBundle, and initData reads them back into fields that
 * resetPassword later sends. A loading dialog covers the request and every outcome is reported by
 * a toast; once the server answers, the dialog closes itself whatever the result. Its width is
 * recomputed on start, resume and configuration change, and two eye icons toggle masking of each
 * field.
 */
package com.ixtalor.sdk.ui.auth;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.DisplayHelper;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.SoftKeyboardHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.model.Account;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * 重置密码Dialog
 */

public class ResetPasswordDialog extends BaseDialogFragment {

    /**
     * These keys serve both as Bundle keys between toBundle and initData and as request parameter
     * names in resetPassword, so renaming one also changes what the server receives.
     */
    private static final String EXTRA_MOBILE = "mobile";
    private static final String EXTRA_TOKEN = "token";
    private static final String EXTRA_SMS_CODE = "sms_code";

    private EditText newPassword;
    private EditText againNewPassword;
    private ImageView lookNewPwdIcon;
    private ImageView lookAgainNewPwdIcon;

    private LoadingDialogWrapper loadingDialog;

    /**
     * Filled from the arguments in initData and sent unchanged with the reset request; each is
     * null when its argument is missing.
     */
    private String phone;
    private String code;
    private String tokenCode;

    /**
     * Sets the dialog to 75% of the screen width in portrait and 50% otherwise, with wrap-content
     * height; a screen width of 1080 pixels gives 810 in portrait and 540 at the 0.5 ratio.
     */
    private void refreshWindowSize(Configuration newConfig) {
        if (getActivity().getWindow() != null) {
            double widthRatio = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? 0.75 : 0.5;
            setDialogWidthAndHeight(BigDecimalHelper.multiplyOperation(DisplayHelper.getScreenWidth(), widthRatio).intValue(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Validates both fields and either shows one error toast or starts the reset request; the
     * checks run in order, so an empty first field is reported before a mismatch, and a mismatch
     * before a bad format.
     */
    private void resetPassword() {
        SoftKeyboardHelper.hideSoftInput(againNewPassword);

        // Every run of space characters is removed anywhere in the text, not just at the ends, so
        // "ab 12 cd" becomes "ab12cd"; tabs and other whitespace are kept.
        String newPwd = TextHelper.getEditText(newPassword).replaceAll(" +", "");
        String againNewPwd = TextHelper.getEditText(againNewPassword).replaceAll(" +", "");

        // Stays empty on the request path; only the failure branches set it, and they fall through
        // to the toast at the end of the method.
        String msg = "";

        if (TextHelper.isEmpty(newPwd)) {
            msg = "请输入新密码";
        } else if (!newPwd.equals(againNewPwd)) {
            msg = "两次密码输入不一致";
        } else if (!TextHelper.verifyPassword(newPwd) || !TextHelper.verifyPassword(againNewPwd)) {
            msg = "密码格式不正确";
        } else {
            // Parameter names come from the shared key constants, except "password", which has no
            // argument counterpart.
            Map<String, String> params = new HashMap<>();
            params.put(EXTRA_MOBILE, phone);
            params.put(EXTRA_SMS_CODE, code);
            params.put("password", newPwd);
            params.put(EXTRA_TOKEN, tokenCode);

            // Shown just before posting; onCancelled, onError and onSuccess each dismiss it,
            // because onFinished is left empty.
            loadingDialog.show();

            ClientRequest.with().post(HostConstants.forgetPasswordNew, params, new Callback.PrepareCallback<String, ResultBody<Account>>() {

                @Override
                public void onCancelled(Callback.CancelledException e) {
                    ToastHelper.show("网络异常");
                    LogHelper.e(e.getMessage());
                    loadingDialog.dismiss();
                }

                @Override
                public void onError(Throwable throwable, boolean isOnCallback) {
                    ToastHelper.show("网络异常");
                    LogHelper.e(throwable.getMessage());
                    loadingDialog.dismiss();
                }

                @Override
                public void onFinished() {
                }

                @Override
                public void onSuccess(ResultBody<Account> result) {
                    loadingDialog.dismiss();
                    // A response code other than ResultBody.SUCCESS still closes the dialog, with
                    // the server message appended to the failure toast.
                    ToastHelper.show(result.getCode() == ResultBody.SUCCESS ? "重置密码成功" : String.format("重置密码失败：%s", result.getMsg()));
                    dismissAllowingStateLoss();
                }

                @Override
                public ResultBody<Account> prepare(String rawData) throws Throwable {
                    // Turns the raw response string into the typed ResultBody that onSuccess
                    // receives.
                    return Account.format(rawData);
                }

            });

            // Returning here skips the error toast, which is only reached by the validation
            // failures above.
            return;
        }

        ToastHelper.show(msg);
    }

    /**
     * TYPE_TEXT_VARIATION_VISIBLE_PASSWORD is compared against the current input type to decide whether the text is currently
     * shown. The click flips it: shown text becomes masked with the "unlook" icon, masked text
     * becomes visible with the "look" icon.
     */
    private void setPasswordEye(EditText editText, ImageView imageView) {
        // The flag reads the current input type, which the key listener installed by the previous
        // click sets; TYPE_NUMBER_VARIATION_PASSWORD (0x10) OR
        // TYPE_TEXT_VARIATION_VISIBLE_PASSWORD (0x90) equals 0x90, so after the reveal branch the
        // next click takes the masking branch.
        boolean isPasswordShown = editText.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        if (isPasswordShown) {
            // Both branches install a DigitsKeyListener that accepts only ASCII digits and
            // letters, so symbols and spaces cannot be typed in either state.
            editText.setKeyListener(new DigitsKeyListener() {
                @Override
                public int getInputType() {
                    return InputType.TYPE_TEXT_VARIATION_PASSWORD;
                }
                @Override
                protected char[] getAcceptedChars() {
                    return "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
                }
            });
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            imageView.setImageDrawable(getDrawable("xt_password_unlook"));
        } else {
            editText.setKeyListener(new DigitsKeyListener() {
                @Override
                public int getInputType() {
                    return InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
                }
                @Override
                protected char[] getAcceptedChars() {
                    return "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
                }
            });
            editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            imageView.setImageDrawable(getDrawable("xt_password_look"));
        }
        // Moves the cursor after the last character, e.g. to index 8 for an eight-character
        // password, once the listener and transformation have changed.
        editText.setSelection(editText.getText().toString().length());
    }


    @Override
    protected String getLayoutResName() {
        return "xt_dialog_forget_password";
    }

    @Override
    protected void initData() {
        // Back press and outside touches cannot close the dialog; only the back view or a server
        // reply dismisses it.
        setCancelable(false);
        // Without arguments an empty bundle is used, leaving phone, code and tokenCode null
        // instead of failing.
        Bundle args = getArguments() != null ? getArguments() : Bundle.EMPTY;
        phone = args.getString(EXTRA_MOBILE);
        code = args.getString(EXTRA_SMS_CODE);
        tokenCode = args.getString(EXTRA_TOKEN);
    }

    @Override
    protected void initView(View view) {
        // Created together with the views, so it exists before the submit listener below can call
        // resetPassword.
        loadingDialog = LoadingDialogWrapper.create(getActivity());

        newPassword = findViewById(view, "xt_et_new_password");
        lookNewPwdIcon = findViewById(view, "xt_look_new_pwd_icon");

        againNewPassword = findViewById(view, "xt_et_again_new_password");
        lookAgainNewPwdIcon = findViewById(view, "xt_look_again_new_pwd_icon");

        lookNewPwdIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPasswordEye(newPassword, lookNewPwdIcon);
            }
        });

        lookAgainNewPwdIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPasswordEye(againNewPassword, lookAgainNewPwdIcon);
            }
        });

        findViewById(view, "xt_tv_back").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        ViewHelper.setSingleClick(findViewById(view, "xt_tv_submit"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });

    }

    /**
     * Builds the arguments that initData expects; the three values end up as the mobile, sms_code
     * and token request parameters.
     */
    public static Bundle toBundle(String phone, String code, String tokenCode) {
        Bundle args = new Bundle();
        args.putString(EXTRA_MOBILE, phone);
        args.putString(EXTRA_SMS_CODE, code);
        args.putString(EXTRA_TOKEN, tokenCode);
        return args;
    }
    /**
     * Configuration changes pass the new configuration directly, while start and resume read the
     * current one from the resources before resizing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshWindowSize(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshWindowSize(getResources().getConfiguration());
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshWindowSize(getResources().getConfiguration());
    }
}
