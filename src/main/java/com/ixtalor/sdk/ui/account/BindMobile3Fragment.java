/*
 * Runs the first, verification step of changing the account's mobile number: request an SMS code
 * for a number, then submit that number with the code. sendCode requires a stored token and a
 * valid number, and posts to manySendCode with type "changeMobileFirst" and the stored username.
 * On reply status 1 it fills the code field and starts a 60-second countdown that locks the send
 * button. submit repeats the token and number checks, requires a code, and posts to
 * changeMobileFirst. A success whose data.status is 1 triggers the Runnable set through the
 * setter, and a token-expired reply opens the expiry dialog.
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

import org.json.JSONObject;

public class BindMobile3Fragment extends BaseFragment {
    /**
     * 60 000 ms in 1000 ms steps gives a 60-second resend lockout with one tick per second.
     */
    private final CustomCountDownTimer countDownTimer = new CustomCountDownTimer(60 * 1000, 1000);
    private LoadingDialogWrapper loadingDialog;
    private EditText etPhone;
    private EditText verifyCodeEdit;
    private TextView tvSendCode;
    /**
     * Runs once the server accepts the verification with data.status 1; if left null, a successful
     * reply only shows its message.
     */
    private Runnable onModifyMobileVerifyCompletedCallback;

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_bind_mobile_3";
    }

    @Override
    protected void initData() {
        // Only start() in the send-code success handler sets these callbacks off, and that handler
        // needs a click on tvSendCode, so initView has assigned it by then.
        countDownTimer.setCallback(new CustomCountDownTimer.Callback() {
            @Override
            public void onTick(long secondsUntilFinished) {
                tvSendCode.setEnabled(false);
                tvSendCode.setBackgroundResource(getDrawableId("xt_btn_down_bg_e1"));
                // Remaining seconds are shown with an "s" suffix, e.g. 7 becomes "7s", while the
                // button stays disabled with the greyed background.
                tvSendCode.setText(String.format("%ss", secondsUntilFinished));
            }

            @Override
            public void onFinish() {
                // At the end of the countdown the button can be pressed again, with a retry label
                // and its normal background.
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
        verifyCodeEdit = findViewById(view, "xt_et_code");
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
        String notice;
        // Unlike the plain bind screen, requesting a code here already needs a login token;
        // without it the phone number is not checked.
        final String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            notice = "请登录";
        } else {
            // Runs of spaces are removed before checking, so "123 456" is validated and sent as
            // "123456".
            final String mobile = TextHelper.getEditText(etPhone).replaceAll(" +", "");
            if (TextHelper.isEmpty(mobile)) {
                notice = "请输入手机号";
            } else if (!TextHelper.isMobile(mobile)) {
                notice = "手机号格式不正确";
            } else {
                final HashMap<String, String> map = new HashMap<>();
                map.put("mobile", mobile);
                map.put("type", "changeMobileFirst");
                // The request sends the stored username along with the number and the
                // "changeMobileFirst" type.
                map.put("username", AccountManager.with().getUsername());

                loadingDialog.show();
                // The loading dialog shown just above is dismissed in onSuccess, onCancelled and
                // onError; onFinished is empty, so any added outcome path must dismiss it too.
                ClientRequest.with().post(HostConstants.manySendCode, map, new Callback.PrepareCallback<String, ResultBody<Pair<Integer, String>>>() {
                    @Override
                    public ResultBody<Pair<Integer, String>> prepare(String rawResult) throws Throwable {
                        LogHelper.e("更换手机号，获取验证码：" + rawResult);
                        JSONObject json = new JSONObject(rawResult);
                        final int code = json.optInt("code");
                        final String msg = json.optString("msg");

                        ResultBody<Pair<Integer, String>> result;
                        if (json.has("data") && json.optJSONObject("data") != null) {
                            JSONObject dataJson = json.optJSONObject("data");
                            final int status = dataJson != null ? dataJson.optInt("status") : 0;
                            final String verify = dataJson != null ? dataJson.optString("verify") : "";
                            result = ResultBody.create(Pair.create(status, verify), code, msg);
                        } else {
                            result = ResultBody.create(code, msg);
                        }
                        return result;
                    }

                    @Override
                    public void onSuccess(ResultBody<Pair<Integer, String>> result) {
                        loadingDialog.dismiss();
                        if (result.getCode() == ResultBody.SUCCESS) {
                            // Status 1 puts the returned verify value into the code field and
                            // starts the lockout; any other status shows the server message and
                            // leaves the button usable.
                            if (result.getData().first == 1) {
                                verifyCodeEdit.setText(result.getData().second);
                                ToastHelper.show("发送验证成功");
                                countDownTimer.start();
                            } else {
                                ToastHelper.show(result.getMsg());
                            }
                        } else {
                            ToastHelper.show(result.getMsg());
                        }
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException ex) {
                        ToastHelper.show("网络异常");
                        LogHelper.e(ex.getMessage());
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
                });
                return;
            }
        }
        // Reached only when a check failed; each branch above sets notice, and the request path
        // returned early.
        ToastHelper.show(notice);
    }

    private void submit(View view) {
        // finish() is called on the countdown before any check, so it runs even when the submit is
        // rejected locally.
        countDownTimer.finish();
        SoftKeyboardHelper.hideSoftInput(view);
        String notice;
        final String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            notice = "请登录";
        } else {
            final String mobile = TextHelper.getEditText(etPhone).replaceAll(" +", "");
            if (TextHelper.isEmpty(mobile)) {
                notice = "请输入手机号码";
            } else if (!TextHelper.isMobile(mobile)) {
                // The wording of these notices differs from the ones in sendCode, but the checks
                // are the same.
                notice = "请输入正确的手机号码";
            } else {
                final String code = TextHelper.getEditText(verifyCodeEdit).replaceAll(" +", "");
                if (TextHelper.isEmpty(code)) {
                    notice = "请输入短信验证码";
                } else {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("token", token);
                    map.put("mobile", mobile);
                    map.put("sms_code", code);
                    loadingDialog.show();
                    // The reply is parsed by hand rather than with ResultBody.format, so that
                    // data.status is kept as the Integer payload.
                    ClientRequest.with().post(HostConstants.changeMobileFirst, map, new Callback.PrepareCallback<String, ResultBody<Integer>>() {
                        @Override
                        public ResultBody<Integer> prepare(String rawResult) throws Throwable {
                            // Only data.status is read: {"code":...,"data":{"status":1}} gives
                            // data 1, an absent status gives 0, and with no data object the body
                            // holds just code and msg.
                            JSONObject json = new JSONObject(rawResult);
                            int code = json.optInt("code");
                            String msg = json.optString("msg");
                            ResultBody<Integer> result;
                            if (json.has("data") && json.optJSONObject("data") != null) {
                                JSONObject dataJson = json.optJSONObject("data");
                                final int status = dataJson != null ? dataJson.optInt("status") : 0;
                                result = ResultBody.create(status, code, msg);
                            } else {
                                result = ResultBody.create(code, msg);
                            }
                            return result;
                        }

                        @Override
                        public void onSuccess(ResultBody<Integer> result) {
                            loadingDialog.dismiss();
                            if (result.getCode() == ResultBody.SUCCESS) {
                                // A success always toasts the server message first. The follow-up
                                // runs only when the status is non-null, exactly 1 and a callback
                                // exists, so status 0 or no data ends here.
                                ToastHelper.show(result.getMsg());
                                if (result.getData() != null && result.getData() == 1 && onModifyMobileVerifyCompletedCallback != null) {
                                    onModifyMobileVerifyCompletedCallback.run();
                                }
                            } else if (result.getCode() == ResultBody.TOKEN_EXCEED) {
                                TokenExceedAlertDialog.show(getActivity());
                            } else {
                                ToastHelper.show(result.getMsg());
                            }
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException ex) {
                            ToastHelper.show("网络异常");
                            LogHelper.e(ex.getMessage());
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
                    });
                    return;
                }
            }
        }
        ToastHelper.show(notice);
    }

    @Override
    public void onDestroyView() {
        // Cancelled before teardown, because the countdown callbacks write to tvSendCode.
        countDownTimer.cancel();
        super.onDestroyView();
    }

    /**
     * Read only inside the submit success handler, so it must be set before the reply arrives to
     * take effect.
     */
    public void setOnModifyMobileVerifyCompletedCallback(Runnable onModifyMobileVerifyCompletedCallback) {
        this.onModifyMobileVerifyCompletedCallback = onModifyMobileVerifyCompletedCallback;
    }
}
