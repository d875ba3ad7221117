/*
 * Asks for a single password, with an eye icon that toggles masking, and hands the space-stripped
 * text to an OnSettingPasswordCallback together with the dialog itself. No checks are made, and on
 * submit the dialog neither sends anything nor closes itself, so the callback decides what is
 * valid and when to dismiss. It cannot be cancelled by back press or outside touch. Its width
 * follows the 75% portrait, 50% otherwise rule on start, resume and configuration change.
 */
package com.ixtalor.sdk.ui.auth;

import android.content.res.Configuration;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.DisplayHelper;
import com.ixtalor.core.util.SoftKeyboardHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ViewHelper;

/**
 * 设置密码Dialog
 */

public class SettingPasswordDialog extends BaseDialogFragment {

    private EditText etPassword;
    private ImageView xtLookPwdIcon;

    /**
     * Set through setCallback; without it, submitting only hides the keyboard and the dialog stays
     * open.
     */
    private OnSettingPasswordCallback callback;

    private void refreshWindowSize(Configuration newConfig) {
        if (getActivity().getWindow() != null) {
            double widthRatio = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? 0.75 : 0.5;
            setDialogWidthAndHeight(BigDecimalHelper.multiplyOperation(DisplayHelper.getScreenWidth(), widthRatio).intValue(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Unlike ResetPasswordDialog this sets the input type directly, so any character may be typed.
     * TYPE_TEXT_VARIATION_VISIBLE_PASSWORD as the current type is taken as "shown" and the click masks the text; otherwise it is
     * revealed.
     */
    private void setPasswordEye(EditText editText) {
        boolean isPasswordShown = editText.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        if (isPasswordShown) {
            editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            xtLookPwdIcon.setImageDrawable(getDrawable("xt_password_unlook"));
        } else {
            // The OR equals TYPE_TEXT_VARIATION_VISIBLE_PASSWORD (0x10 | 0x90 = 0x90), so the next
            // click's check matches it and masks the text again.
            editText.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            xtLookPwdIcon.setImageDrawable(getDrawable("xt_password_look"));
        }
        // Puts the cursor after the last character once the input type and transformation have
        // changed.
        editText.setSelection(editText.getText().toString().length());
    }


    @Override
    protected String getLayoutResName() {
        return "xt_dialog_setting_password";
    }


    @Override
    protected void initView(View view) {
        setCancelable(false);

        etPassword = findViewById(view, "xt_et_again_new_password");
        xtLookPwdIcon = findViewById(view, "xt_look_pwd_icon");

        xtLookPwdIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPasswordEye(etPassword);
            }
        });

        ViewHelper.setSingleClick(findViewById(view, "xt_tv_submit"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoftKeyboardHelper.hideSoftInput(etPassword);

                // All runs of spaces are removed, so " pass word " arrives as "password"; an empty
                // result is still passed on.
                String newPwd = TextHelper.getEditText(etPassword).replaceAll(" +", "");

                if (callback != null) {
                    callback.onCallback(SettingPasswordDialog.this, newPwd);
                }
            }
        });

    }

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

    public void setCallback(OnSettingPasswordCallback callback) {
        this.callback = callback;
    }

    /**
     * Receives the dialog along with the password so the handler can dismiss it, because the
     * dialog does not close itself after a submit.
     */
    public interface OnSettingPasswordCallback {
        void onCallback(SettingPasswordDialog dialog, String password);
    }
}
