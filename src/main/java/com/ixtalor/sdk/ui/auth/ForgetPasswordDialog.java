/*
 * Runs a two-step phone check for password recovery. The user types a mobile number and asks the
 * server to text a code, then submits the number and the code for verification. A watcher on the
 * number field validates each edit and shows a masked copy of the number with a colored span. When
 * the send request returns status 1, a 60-second countdown starts and keeps the send button
 * disabled. On verification success the registered callback receives the number, the code and the
 * returned token, the dialog closes, and its width is recomputed from orientation on start, resume
 * and configuration change.
 */
package com.ixtalor.sdk.ui.auth;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.CustomCountDownTimer;
import com.ixtalor.core.util.DisplayHelper;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * 忘记密码界面
 */
public class ForgetPasswordDialog extends BaseDialogFragment {

    /**
     * 验证码倒计时
     */
    private final AtomicReference<CustomCountDownTimer> countDownTimer = new AtomicReference<>();

    /**
     * 加载弹窗包装器
     */
    private LoadingDialogWrapper loadingDialog;

    /**
     * 验证码校验通过回调
     */
    private OnForgetPasswordCallback callback;

    private EditText etAccount; // 手机号码输入
    private EditText etCode; // 验证码输入
    private TextView tvGetCode; // 发送验证码
    private TextView tvTelephone; // 手机号码
    private TextView tvNext; // 下一步
    private TextView tvBack; // 返回

    /**
     * Checks the input in order (empty number, bad format, empty code), showing a toast and
     * stopping at the first failure, then posts mobile and sms_code; unlike getSmsCode it shows no
     * loading dialog.
     */
    private void checkSmsCode() {

        String account = TextHelper.getEditText(etAccount);
               // Removes runs of space characters only, so "138 1234 5678" becomes "13812345678";
               // tabs and other whitespace are kept.
               account = account.replaceAll(" +","");

        // The code field is read only when a number was entered; with an empty number the check
        // below returns before the code is used.
        String code = "";
        if (!TextHelper.isEmpty(account)) {

            code = TextHelper.getEditText(etCode);
            code = code.replaceAll(" +","");
        }

        if (TextHelper.isEmpty(account)) {
            ToastHelper.show("请输入手机号码");
            return;
        }

        if (!TextHelper.isMobile(account)) {
            ToastHelper.show("手机号码格式不正确");
            return;
        }

        if (code.isEmpty()) {
            ToastHelper.show("请输入验证码");
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("mobile", account); // 手机号码
        params.put("sms_code", code); // 短信验证码
        // Captured copies let the async callback report exactly the values that were sent, even if
        // the fields are edited while the request is in flight.
        final String finalAccount = account;
        final String finalCode = code;
        ClientRequest.with()
                .post(HostConstants.forgetCode, params, new Callback.PrepareCallback<String, ResultBody<String>>() {
                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                        // Cancellation and errors both show the same generic network toast and
                        // leave the dialog open, so the user can retry.
                        ToastHelper.show("网络异常");
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        ToastHelper.show("网络异常");
                    }

                    @Override
                    public void onFinished() {

                    }

                    @Override
                    public void onSuccess(ResultBody<String> result) {
                        if (result.getCode() == ResultBody.SUCCESS) {
                            // 请求验证通过
                            if (callback != null) {
                                // The third argument is the token parsed in prepare; when the
                                // response had no data object it is whatever
                                // ResultBody.create(code, msg) leaves as data.
                                callback.onCallback(finalAccount, finalCode, result.getData());
                            }
                            // dismissAllowingStateLoss avoids the exception a plain dismiss throws
                            // when the response arrives after the host has saved its state.
                            dismissAllowingStateLoss();
                        } else {
                            // Any non-success code shows the server's message and keeps the dialog
                            // open.
                            ToastHelper.show(result.getMsg());
                        }
                    }

                    // Builds the result from the raw JSON before onSuccess runs: code and msg come
                    // from the top level, and data.token becomes the result data only when data is
                    // a JSON object; a missing token yields an empty string through optString.
                    @Override
                    public ResultBody<String> prepare(String rawResult) throws Throwable {
                        JSONObject rawObj = new JSONObject(rawResult);
                        int code = rawObj.optInt("code");
                        String msg = rawObj.optString("msg");
                        if (rawObj.has("data") && rawObj.optJSONObject("data") != null) {
                            JSONObject dataObj = rawObj.optJSONObject("data");
                            return ResultBody.create(dataObj.optString("token"), code, msg);
                        }
                        return ResultBody.create(code, msg);
                    }
                });
    }

    /**
     * Asks the server to text a code after the same empty and format checks that checkSmsCode
     * uses; "forgetcode" is the SMS template type for this flow.
     */
    private void getSmsCode() {

        String account = TextHelper.getEditText(etAccount);
               account = account.replaceAll(" +","");
        // 检查手机号码
        if (TextHelper.isEmpty(account)) {
            ToastHelper.show("请输入手机号码!");
            return;
        }

        // 检查手机号码格式
        if (!TextHelper.isMobile(account)) {
            ToastHelper.show("输入的手机号格式不正确!");
            return;
        }

        // 验证通过后告诉服务器发送短信验证码
        // 服务器发送验证码：mobile
        // 短信模板类型：type
        HashMap<String, String> params = new HashMap<>();
        params.put("mobile", account);
        params.put("type", "forgetcode");
        // The loading dialog stays up until onCancelled, onError or onSuccess dismisses it;
        // onFinished does nothing.
        loadingDialog.show();
        ClientRequest.with()
                .post(HostConstants.manySendCode, params, new Callback.PrepareCallback<String, ResultBody<Pair<Integer, String>>>() {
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
                    public void onSuccess(ResultBody<Pair<Integer, String>> result) {
                        loadingDialog.dismiss();
                        String msg;
                        // Sending counts as successful only when the response code equals
                        // ResultBody.SUCCESS and the data status is 1; a success code with any
                        // other status shows the server message instead.
                        if (result.getCode() == ResultBody.SUCCESS && result.getData().first == 1) {
                            // 验证码发送成功
                            if (countDownTimer.get() != null) {
                                // Starting the timer disables the send button through onTick until
                                // onFinish re-enables it, which blocks repeat requests for 60
                                // seconds.
                                countDownTimer.get().start();
                            }
                            msg = "发送验证成功";
                        } else {
                            msg = result.getMsg();
                        }
                        ToastHelper.show(msg);
                    }

                    // Packs data.status and data.msg into a Pair; optInt gives 0 for a missing
                    // status, which then fails the status check in onSuccess.
                    @Override
                    public ResultBody<Pair<Integer, String>> prepare(String rawResult) throws Throwable {
                        JSONObject rawObj = new JSONObject(rawResult);
                        int code = rawObj.optInt("code");
                        String msg = rawObj.optString("msg");
                        ResultBody<Pair<Integer, String>> result;
                        if (rawObj.has("data") && rawObj.optJSONObject("data") != null) {
                            JSONObject dataObj = rawObj.optJSONObject("data");
                            result = ResultBody.create(
                                    Pair.create(dataObj.optInt("status"), dataObj.optString("msg")),
                                    code, msg);
                        } else {
                            result = ResultBody.create(code, msg);
                        }
                        return result;
                    }
                });
    }

    /**
     * 更新窗口大小
     */
    private void refreshWindowSize(Configuration configuration) {
        final Activity activity = getActivity();
        if (activity.getWindow() != null) {
            // The width is 75% of the screen width in portrait and 50% otherwise, so a
            // 1080-pixel-wide screen gives 810 or 540; the height wraps content.
            double ratio = configuration.orientation == Configuration.ORIENTATION_PORTRAIT ? 0.75d : 0.5d;
            setDialogWidthAndHeight(BigDecimalHelper.multiplyOperation(DisplayHelper.getScreenWidth(), ratio).intValue(), WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_verification_code";
    }

    @Override
    protected void initData() {
        // Back presses and outside touches cannot close the dialog; it closes only through the
        // back button or a verified code.
        setCancelable(false);
        // Counts down 60000 ms in total, with a tick every 1000 ms.
        countDownTimer.set(new CustomCountDownTimer(60000, 1000));
        countDownTimer.get().setCallback(new CustomCountDownTimer.Callback() {
            @Override
            public void onFinish() {
                tvGetCode.setClickable(true);
                tvGetCode.setText("重新获取");
            }

            @Override
            public void onTick(long secondsUntilFinished) {
                tvGetCode.setClickable(false);
                // Shows the remaining seconds with an "s" suffix, so 42 becomes "42s".
                tvGetCode.setText(String.format("%ss", secondsUntilFinished));
            }
        });
    }

    @Override
    protected void initView(View rootView) {

        loadingDialog = LoadingDialogWrapper.create(getActivity());

        etAccount = findViewById(rootView, "xt_et_account");
        etCode = findViewById(rootView, "xt_et_code");
        tvGetCode = findViewById(rootView, "xt_tv_send");
        tvTelephone = findViewById(rootView, "xt_tv_phone");
        tvNext = findViewById(rootView, "xt_tv_next");
        tvBack = findViewById(rootView, "xt_tv_back");

        // Runs after every edit of the number field. The empty check clears the hint but does not
        // return, so the format check below always decides the final text.
        ViewHelper.setOnAfterTextChangedListener(etAccount, new Callback.Callable<String>() {
            @Override
            public void call(String text) {
                // 检查手机号码格式
                // 替换掉输入的空格
                final String mobile = text.replaceAll(" +","");

                if (TextHelper.isEmpty(mobile)) {
                    tvTelephone.setText("");
                }

                if (TextHelper.isMobile(mobile)) {
                    // 显示打码后的手机号，并高亮提示部分
                    String maskedMobileText = getString("xt_send_verification_code") + mobile.substring(0, 3) + "****" + mobile.substring(7) + getString("xt_check_verification_code");

                    SpannableString spannableString = new SpannableString(maskedMobileText);
                    // The highlighted span is the fixed half-open range 12 to 23 of the combined
                    // text.
                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FF0066ff")), 12, 23, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tvTelephone.setText(spannableString);
                } else {
                    tvTelephone.setText("手机号格式不正确");
                }
            }
        });

        tvGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 发送验证码
                getSmsCode();
            }
        });

        tvNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkSmsCode();
            }
        });

        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Closing this way never calls the callback.
                dismissAllowingStateLoss();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Resizes for the new orientation, after the superclass has handled the change.
        refreshWindowSize(newConfig);
    }

    @Override
    public void onDestroyView() {
        // Cancelling the timer stops ticks from writing to the send button after its view is gone.
        if (countDownTimer.get() != null) {
            countDownTimer.get().cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Pausing also stops the countdown, and nothing in this class restarts it on resume. If it
        // was running, onFinish re-enables the button, so a new code can be requested.
        if (countDownTimer.get() != null) {
            countDownTimer.get().finish();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Start and resume both reapply the size from the current configuration, so the width
        // matches the orientation whenever the dialog becomes visible.
        refreshWindowSize(getResources().getConfiguration());
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshWindowSize(getResources().getConfiguration());
    }

    /**
     * If no callback is set, a verified code still closes the dialog but reports nothing.
     */
    public void setCallback(final OnForgetPasswordCallback callback) {
        this.callback = callback;
    }

    /**
     * Receives the number with spaces removed, the code, and the token from the verification
     * response.
     */
    public interface OnForgetPasswordCallback {
        void onCallback(String account, String code, String cacheToken);
    }
}
