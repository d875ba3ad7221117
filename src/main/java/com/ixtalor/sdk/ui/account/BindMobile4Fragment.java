/*
 * Lets the user enter a new mobile number, request an SMS code for it with the send button, and
 * submit the number and code to change the bound mobile. sendCode and submit have the same shape.
 * Each checks for a stored token and strips spaces from the inputs. The first failed check is
 * shown in one toast through a do/while(false) block; otherwise a request is posted, and its
 * PrepareCallback parses the raw body before onSuccess acts on it. A successful submit updates the
 * stored mobile in AccountManager and runs the callback given to setOnCompletedCallback, while the
 * countdown timer drives the send button's label and enabled state.
 */
package com.ixtalor.sdk.ui.account;

import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.CustomCountDownTimer;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.SoftKeyboardHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.ui.auth.TokenExceedAlertDialog;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 填写手机号修改页面
 */
public class BindMobile4Fragment extends BaseFragment {
    /**
     * Sixty-second countdown ticking once per second; the callback wired in initData shows the
     * remaining seconds on the send button, so 59 becomes the label "59s".
     */
    private final CustomCountDownTimer countDownTimer = new CustomCountDownTimer(60 * 1000, 1000);
    private LoadingDialogWrapper loadingDialog;
    private EditText etPhone;
    private EditText etCode;
    private TextView tvSendCode;

    /**
     * Run after the server accepts the new number; if it is left null, a successful submit only
     * shows the toast.
     */
    private Runnable onCompletedCallback;

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_bind_mobile_4";
    }

    @Override
    protected void initData() {
        // The callback touches tvSendCode, which initView assigns, so the timer must not tick
        // before the view exists.
        countDownTimer.setCallback(new CustomCountDownTimer.Callback() {
            @Override
            public void onTick(long secondsUntilFinished) {
                tvSendCode.setEnabled(false);
                tvSendCode.setBackgroundResource(getDrawableId("xt_btn_down_bg_e1"));
                tvSendCode.setText(String.format("%ss", secondsUntilFinished));
            }

            @Override
            public void onFinish() {
                // When the countdown ends, the button is enabled again, gets a retry label and has
                // its normal background restored.
                tvSendCode.setEnabled(true);
                tvSendCode.setText("重新获取");
                tvSendCode.setBackgroundResource(getDrawableId("xt_btn_down_bg"));
            }
        });
    }

    @Override
    protected void initView(View view) {
        loadingDialog = LoadingDialogWrapper.create(getActivity());
        etPhone = findViewById(view, "xt_et_phone");
        etCode = findViewById(view, "xt_et_code");
        tvSendCode = findViewById(view, "xt_tv_send");
        ViewHelper.setSingleClick(tvSendCode, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCode(v);
            }
        });
        ViewHelper.setSingleClick(findViewById(view, "xt_tv_submit"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(v);
            }
        });
    }

    private void sendCode(View view) {
        SoftKeyboardHelper.hideSoftInput(view);
        String message;
        // do/while(false) lets any failed check leave the block with a message for the single
        // toast at the end; the request path returns before reaching it.
        do {
            String token = AccountManager.with().getToken();
            if (TextHelper.isEmpty(token)) {
                message = "请登录";
                break;
            }
            // Removes every run of spaces, not only leading or trailing ones, so "138 0013 8000"
            // becomes "13800138000" before it is validated and sent.
            String phone = TextHelper.getEditText(etPhone).replaceAll(" +", "");
            if (TextHelper.isEmpty(phone)) {
                message = "请输入手机号";
            } else if (!TextHelper.isMobile(phone)) {
                message = "手机号格式不正确";
            } else {
                Map<String, String> params = new HashMap<>();
                params.put("mobile", phone);
                // Only the number and the fixed type "changeMobile" are sent with this request.
                params.put("type", "changeMobile");
                ClientRequest.with().post(HostConstants.manySendCode, params, new Callback.PrepareCallback<String, ResultBody<Pair<Integer, String>>>() {
                    @Override
                    public void onSuccess(ResultBody<Pair<Integer, String>> result) {
                        loadingDialog.dismiss();
                        // Success needs both the envelope code to equal ResultBody.SUCCESS and the
                        // status parsed in prepare to be 1; anything else shows the server's
                        // message.
                        if (result.getCode() == ResultBody.SUCCESS && result.getData().first == 1) {
                            ToastHelper.show("发送验证成功");
                        } else {
                            ToastHelper.show(result.getMsg());
                        }
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                        ToastHelper.show("网络异常");
                        LogHelper.e(cex.getMessage());
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        ToastHelper.show("网络异常");
                        LogHelper.e(ex.getMessage());
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onFinished() {
                    }

                    @Override
                    public ResultBody<Pair<Integer, String>> prepare(String body) throws Throwable {
                        LogHelper.e("更换手机号，获取验证码：" + body);
                        JSONObject object = new JSONObject(body);
                        int code = object.optInt("code");
                        String msg = object.optString("msg");
                        if (object.has("data") && object.optJSONObject("data") != null) {
                            JSONObject data = object.optJSONObject("data");
                            int status = data != null ? data.optInt("status") : 0;
                            String verify = data != null ? data.optString("verify") : "";
                            return ResultBody.create(Pair.create(status, verify), code, msg);
                        }
                        return ResultBody.create(code, msg);
                    }
                });
                // Returning here skips the validation toast below, so feedback now comes only from
                // the callback.
                return;
            }
        } while (false);
        ToastHelper.show(message);
    }

    private void submit(View view) {
        countDownTimer.cancel();
        SoftKeyboardHelper.hideSoftInput(view);
        String message;
        do {
            String token = AccountManager.with().getToken();
            if (TextHelper.isEmpty(token)) {
                message = "请先登录";
                break;
            }
            // final so the success callback can store this exact cleaned number in AccountManager.
            final String mobile = TextHelper.getEditText(etPhone).replaceAll(" +", "");
            if (TextHelper.isEmpty(mobile)) {
                message = "请输入手机号码";
            } else if (!TextHelper.isMobile(mobile)) {
                message = "请输入正确的手机号码";
            } else {
                // The code is only checked for being non-empty; its format is left to the server.
                String code = TextHelper.getEditText(etCode).replaceAll(" +", "");
                if (TextHelper.isEmpty(code)) {
                    message = "请输入短信验证码";
                } else {
                    Map<String, String> params = new HashMap<>();
                    // Unlike the send-code request, this one carries the token.
                    params.put("token", token);
                    params.put("mobile", mobile);
                    params.put("sms_code", code);
                    // Shown before posting and dismissed in each of onSuccess, onCancelled and
                    // onError, since onFinished does nothing.
                    loadingDialog.show();
                    ClientRequest.with().post(HostConstants.changeMobile, params, new Callback.PrepareCallback<String, ResultBody<String>>() {
                        @Override
                        public void onSuccess(ResultBody<String> result) {
                            loadingDialog.dismiss();
                            if (result.getCode() == ResultBody.SUCCESS) {
                                // The locally stored number is updated only after server success,
                                // so a rejected number does not reach the account record here.
                                AccountManager.with().modifyMobile(mobile);
                                ToastHelper.show("换绑成功");
                                if (onCompletedCallback != null) {
                                    onCompletedCallback.run();
                                }
                            } else if (result.getCode() == ResultBody.TOKEN_EXCEED) {
                                // An expired token opens the re-login dialog instead of a toast.
                                TokenExceedAlertDialog.show(getActivity());
                            } else {
                                ToastHelper.show(result.getMsg());
                            }
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException cex) {
                            ToastHelper.show("网络异常");
                            LogHelper.e(cex.getMessage());
                            loadingDialog.dismiss();
                        }

                        @Override
                        public void onError(Throwable ex, boolean isOnCallback) {
                            ToastHelper.show("网络异常");
                            LogHelper.e(ex.getMessage());
                            loadingDialog.dismiss();
                        }

                        @Override
                        public void onFinished() {

                        }

                        @Override
                        public ResultBody<String> prepare(String body) throws Throwable {
                            LogHelper.e("更换手机号：" + body);
                            // ResultBody.format parses the envelope; onSuccess reads only its code
                            // and message.
                            return ResultBody.format(body);
                        }
                    });
                    return;
                }
            }
        } while (false);
        ToastHelper.show(message);
    }

    public void setOnCompletedCallback(Runnable onCompletedCallback) {
        this.onCompletedCallback = onCompletedCallback;
    }

    @Override
    public void onDestroyView() {
        // Cancelled before the view is torn down, so no tick updates tvSendCode after its view is
        // destroyed.
        countDownTimer.cancel();
        super.onDestroyView();
    }
}
