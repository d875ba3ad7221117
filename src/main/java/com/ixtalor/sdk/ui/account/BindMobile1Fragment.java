/*
 * Runs the bind-mobile flow for a logged-in account in two steps: request an SMS code, then submit
 * the number with that code. sendCode checks the number and posts to manySendCode with type
 * "bindMobile". prepare turns the reply into a ResultBody holding a (status, verify) pair, and on
 * status 1 the code field is filled and a 60-second countdown locks the send button.
 * confirmBindMobile needs a stored token, a valid number and a non-empty code before posting to
 * bindPhone. On success it stores the new number in AccountManager and hands it to the completion
 * callback.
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

public class BindMobile1Fragment extends BaseFragment {
    private LoadingDialogWrapper loadingDialog;
    /**
     * 60 000 ms total in 1000 ms steps gives a 60-second lockout, with one tick per second, after
     * a code has been sent.
     */
    private final CustomCountDownTimer countDownTimer = new CustomCountDownTimer(60 * 1000, 1000);
    private EditText mobileEdit;
    private EditText verifyCodeEdit;
    private TextView tvGetCode;
    /**
     * Receives the newly bound number after a successful bind; if never set, success only updates
     * the stored account and shows a toast.
     */
    private Callback.Callable<String> onBindMobileCompletedCallback;

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_bind_mobile_1";
    }

    @Override
    protected void initData() {
        // These callbacks write to tvGetCode, which is assigned in initView. They fire only after
        // start() in the send-code success handler, which needs a click on that view, so the field
        // is set by then.
        countDownTimer.setCallback(new CustomCountDownTimer.Callback() {
            @Override
            public void onTick(long secondsUntilFinished) {
                tvGetCode.setEnabled(false);
                tvGetCode.setBackgroundResource(getDrawableId("xt_btn_down_bg_e1"));
                // The remaining seconds get an "s" suffix, so 42 shows as "42s", while the button
                // is disabled with the greyed background.
                tvGetCode.setText(String.format("%ss", secondsUntilFinished));
            }

            @Override
            public void onFinish() {
                // When the countdown ends, the button is enabled again with a retry label and its
                // normal background.
                tvGetCode.setEnabled(true);
                tvGetCode.setText("重新获取");
                tvGetCode.setBackgroundResource(getDrawableId("xt_btn_down_bg"));
            }
        });
    }

    @Override
    protected void initView(View view) {
        loadingDialog = LoadingDialogWrapper.create(getActivity());
        mobileEdit = findViewById(view, "xt_et_account");
        verifyCodeEdit = findViewById(view, "xt_et_code");

        tvGetCode = findViewById(view, "xt_tv_send");
        ViewHelper.setSingleClick(tvGetCode, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCode(v);
            }
        });

        ViewHelper.setSingleClick(findViewById(view, "xt_tv_next"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmBindMobile(v);
            }
        });
    }

    private void sendCode(View view) {
        SoftKeyboardHelper.hideSoftInput(view);
        // Runs of spaces are stripped, so "123 456" is checked and sent as "123456".
        final String mobile = TextHelper.getEditText(mobileEdit).replaceAll(" +", "");
        // Each failed check only sets notice, and the one toast at the end shows it; the request
        // path returns early, so no toast is shown there.
        String notice;
        if (TextHelper.isEmpty(mobile)) {
            notice = "请输入手机号";
        } else if (!TextHelper.isMobile(mobile)) {
            notice = "手机号格式不正确";
        } else {
            final HashMap<String, String> map = new HashMap<>();
            map.put("mobile", mobile);
            map.put("type", "bindMobile");
            loadingDialog.show();
            // The loading dialog shown just above is dismissed in onSuccess, onCancelled and
            // onError. onFinished does nothing, so any new outcome path must dismiss it itself.
            ClientRequest.with().post(HostConstants.manySendCode, map, new Callback.PrepareCallback<String, ResultBody<Pair<Integer, String>>>() {
                @Override
                public ResultBody<Pair<Integer, String>> prepare(String rawResult) throws Throwable {
                    LogHelper.e("绑定手机号，获取验证码：" + rawResult);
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
                        // Status 1 means the code went out: the returned verify value is written
                        // into the code field and the countdown starts. Any other status shows the
                        // server message and leaves the button enabled.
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
        ToastHelper.show(notice);
    }

    private void confirmBindMobile(View view) {
        // finish() is called on the countdown before any validation, so it happens even when the
        // inputs are rejected and no request is sent.
        countDownTimer.finish();
        SoftKeyboardHelper.hideSoftInput(view);
        String notice;
        // Binding needs a stored login token; without one, the number and code are not checked at
        // all.
        final String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            notice = "请先登录";
        } else {
            final String mobile = TextHelper.getEditText(mobileEdit).replaceAll(" +", "");
            if (TextHelper.isEmpty(mobile)) {
                notice = "请输入手机号";
            } else if (!TextHelper.isMobile(mobile)) {
                notice = "手机号格式不正确";
            } else {
                final String code = TextHelper.getEditText(verifyCodeEdit).replaceAll(" +", "");
                if (TextHelper.isEmpty(code)) {
                    notice = "请输入验证码";
                } else {
                    final HashMap<String, String> map = new HashMap<>();
                    map.put("type", "");
                    map.put("token", token);
                    map.put("mobile", mobile);
                    map.put("sms_code", code);
                    loadingDialog.show();
                    ClientRequest.with().post(HostConstants.bindPhone, map, new Callback.PrepareCallback<String, ResultBody<?>>() {
                        @Override
                        public ResultBody<?> prepare(String rawResult) throws Throwable {
                            LogHelper.e("绑定手机号结果：" + rawResult);
                            // ResultBody.format parses the common code/msg reply; only the code is
                            // inspected below, so any data payload is not used.
                            return ResultBody.format(rawResult);
                        }

                        @Override
                        public void onSuccess(ResultBody<?> result) {
                            loadingDialog.dismiss();
                            if (result.getCode() == ResultBody.SUCCESS) {
                                // The number is read again from the edit field when the reply
                                // arrives, and that value is what gets stored and passed to the
                                // callback.
                                String newMobile = TextHelper.getEditText(mobileEdit).replaceAll(" +", "");
                                AccountManager.with().modifyMobile(newMobile);
                                ToastHelper.show("绑定成功");
                                if (onBindMobileCompletedCallback != null) {
                                    onBindMobileCompletedCallback.call(newMobile);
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
        // Cancelled before the view is torn down, because the tick and finish callbacks update
        // tvGetCode.
        countDownTimer.cancel();
        super.onDestroyView();
    }

    /**
     * Read only when a bind succeeds, so the host can set it any time before the user confirms.
     */
    public void setOnBindMobileCompletedCallback(Callback.Callable<String> onBindMobileCompletedCallback) {
        this.onBindMobileCompletedCallback = onBindMobileCompletedCallback;
    }
}
