/*
 * Bottom-sheet dialog that asks for a 6-character payment password, sends it to the check-password
 * endpoint with a password-free flag, and passes the returned pay token to the callback. The "no
 * secret" text toggles that flag and its checkbox icon through setCheckBox. refreshWindowSize is
 * run on start, on resume and on each configuration change, so the dialog stays at the bottom and
 * fills the full screen width in portrait and half of it otherwise.
 */
package com.ixtalor.sdk.ui.payment;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.DisplayHelper;
import com.ixtalor.core.util.SoftKeyboardHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.core.widget.CustomPasswordInputView;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SecurityPayCodeDialog extends BaseDialogFragment {

    private CustomPasswordInputView customPwdInput;
    private TextView tvNoSecret;

    /**
     * Receives the pay_token string; it is called only after the server reports success.
     */
    private Callback.Callable<String> onCallback;

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_security_pay_code";
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initView(View parent) {
        // Back and outside taps cannot close the dialog, so it ends only through cancel or a
        // successful check.
        setCancelable(false);

        customPwdInput = findViewById(parent, "xt_custom_pwd_input");
        tvNoSecret = findViewById(parent, "xt_tv_no_secret");
        // Passes the current selected state to setCheckBox, which inverts it and swaps the icon.
        tvNoSecret.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //根据选择状态刷新UI
                setCheckBox(tvNoSecret.isSelected());
            }
        });

        findViewById(parent, "xt_tv_cancel").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        ViewHelper.setSingleClick(findViewById(parent, "xt_tv_submit"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkSecurityPayCode();
            }
        });
    }

    /**
     * Checks run in order, each returning after a toast: first a login token must exist, then the
     * input must be exactly 6 characters long. Only the length is checked here, so any 6
     * characters reach the server.
     */
    private void checkSecurityPayCode() {
        SoftKeyboardHelper.hideSoftInput(customPwdInput);
        String token = AccountManager.with().getToken();
        String securityPayCode;
        if (TextHelper.isEmpty(token)) {
            securityPayCode = "请先登录!";
            ToastHelper.show(securityPayCode);
            return;
        }

        securityPayCode = customPwdInput.getPasswordString();

        if (TextHelper.isEmpty(securityPayCode) || securityPayCode.length() != 6) {
            securityPayCode = "请输入6位纯数字的支付密码";
            ToastHelper.show(securityPayCode);
            return;
        }

        boolean isHasNoSecret = tvNoSecret.isSelected();

        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("pay_password", securityPayCode);
        // The selected state becomes "1" or "0": selected asks for password-free payment.
        params.put("is_free", String.valueOf(isHasNoSecret ? 1 : 0));
        ClientRequest.with().post(HostConstants.checkPayPassword,
                params, new Callback.PrepareCallback<String, ResultBody<String>>() {
                    @Override
                    public ResultBody<String> prepare(String response) throws Throwable {
                        JSONObject jsonObject = new JSONObject(response);
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        if (jsonObject.has("data")) {
                            JSONObject object = jsonObject.optJSONObject("data");
                            if (object != null) {
                                return ResultBody.create(object.optString("pay_token"), code, msg);
                            }
                        }
                        return ResultBody.create(code, msg);
                    }

                    @Override
                    public void onSuccess(ResultBody<String> result) {
                        // The dialog closes only on success with a callback set. In every other
                        // case it stays open and shows the server message, so the user can enter
                        // the password again.
                        if (result.getCode() == ResultBody.SUCCESS && onCallback != null) {
                            onCallback.call(result.getData());
                            dismissAllowingStateLoss();
                        } else {
                            ToastHelper.show(result.getMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        ToastHelper.show("网络异常");
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                        ToastHelper.show("网络异常");
                    }

                    @Override
                    public void onFinished() {
                    }
                });
    }

    /**
     * 设置选框的样式
     */
    private void setCheckBox(boolean isChecked) {
        Drawable drawable;
        if (isChecked) {
            //空心
            drawable = getDrawable("xt_wallet_pay_type_normal");
        } else {
            //选中
            drawable = getDrawable("xt_wallet_pay_type_check");
        }
        //对图标进行尺寸调整
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        //设置图片的位置
        tvNoSecret.setCompoundDrawables(drawable, null, null, null);
        tvNoSecret.setSelected(!isChecked); //状态全部反过来
    }

    public void setOnCallback(Callback.Callable<String> onCallback) {
        this.onCallback = onCallback;
    }

    @Override
    protected String dialogStyle() {
        return "AppTheme.ThemeOverlay.BottomSheetDialog";
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshWindowSize(getResources().getConfiguration());
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshWindowSize(getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshWindowSize(newConfig);
    }

    /**
     * 刷新窗口大小
     */
    private void refreshWindowSize(Configuration config) {
        // The width change is skipped when the activity has no window.
        Window activityWindow = getActivity().getWindow();
        if (activityWindow != null) {
            setGravity(Gravity.BOTTOM | Gravity.CENTER);
            double scale = 1.0;
            if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                scale = 1.0;
            } else {
                scale = 0.5;
            }
            // Example: a screen width of 1920 in landscape gives scale 0.5 and a width of 960; in
            // portrait the full width is kept, and the height always wraps the content.
            Integer dialogWidth = BigDecimalHelper.multiplyOperation(DisplayHelper.getScreenWidth(), scale).intValue();
            setDialogWidthAndHeight(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}
