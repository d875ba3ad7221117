/*
 * Runs the phone-number login screen. The user first requests an SMS code for a validated number,
 * then submits the number and code with channel and device details to the phone-login endpoint. A
 * successful response is parsed into an Account, saved through AccountManager, and only then
 * reported to the registered OnAuthResultCallback. One countdown timer, built in initData, locks
 * the send-code button for sixty seconds after each successful send; it is stopped in onPause and
 * cancelled in onDestroyView. initData uses views bound in initView, so it must run after
 * initView.
 */
package com.ixtalor.sdk.ui.auth;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.callback.OnConsumer;
import com.ixtalor.core.channel.ChannelReader;
import com.ixtalor.core.util.CustomCountDownTimer;
import com.ixtalor.core.util.DeviceHelper;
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
import java.util.concurrent.atomic.AtomicReference;

public class MobileLoginFragment extends BaseFragment {
    private LoadingDialogWrapper loadingDialog;
    private EditText mobileEdit;
    private EditText smsCodeEdit;
    private TextView sendSmsCode;
    private TextView loginButton;
    /**
     * Holds the one countdown timer shared by initData, sendSmsCode, onPause and onDestroyView; it
     * stays null until initData sets it.
     */
    private final AtomicReference<CustomCountDownTimer> countDownTimer = new AtomicReference<>();
    private ImageView loginExtendArrow;
    /**
     * Popup listing past login records, anchored to the phone field's parent in initData.
     */
    private LoginRecordWindow loginRecordWindow;
    /**
     * Receives every login outcome; when it is null, outcomes are only logged or dropped.
     */
    private OnAuthResultCallback onAuthResultCallback;
    /**
     * Each check stops at the first failure with a toast, so no request is sent unless the number
     * is present, well formed and has a non-empty code.
     */
    private void doLogin() {
        // Removes every run of spaces anywhere in the text, so "138 0013 8000" becomes
        // "13800138000" before it is validated; only space characters are removed.
        final String mobile = TextHelper.getEditText(mobileEdit).replaceAll(" +", "");
        if (TextHelper.isEmpty(mobile)) {
            ToastHelper.show("请输入手机号码");
            return;
        }
        if (!(TextHelper.isMobile(mobile, 11))) {
            ToastHelper.show("手机号码格式不正确");
            return;
        }
        final String smsCode = TextHelper.getEditText(smsCodeEdit).replaceAll(" +", "");
        if (smsCode.isEmpty()) {
            ToastHelper.show("请输入验证码");
            return;
        }
        // The current channel's id is sent under promote_id along with device info and MAC
        // address.
        final String promoteId = ChannelReader.with().getChannel().getChannelId();
        Map<String, String> postParams = new HashMap<>();
        postParams.put("mobile", mobile);
        postParams.put("sms_code", smsCode);
        postParams.put("promote_id", promoteId);
        postParams.put("mobileconfig", DeviceHelper.getDeviceInfo());
        postParams.put("mac", DeviceHelper.getMacAddress());

        // Shown before the request; the cancel, error and success paths each dismiss it, and
        // onFinished does nothing.
        loadingDialog.show();
        ClientRequest.with().post(HostConstants.phoneLogin, postParams, new Callback.PrepareCallback<String, ResultBody<Account>>() {
            @Override
            public ResultBody<Account> prepare(String rawResult) throws Throwable {
                return Account.format(rawResult);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                loadingDialog.dismiss();
                LogHelper.e("登录失败:" + cex.getMessage());
                if (onAuthResultCallback != null) {
                    // Cancellation and errors both report -1, which keeps them apart from -2 for a
                    // failed local save and from server-supplied codes.
                    onAuthResultCallback.onAuthFailure(-1, "网络异常");
                }
            }

            @Override
            public void onError(Throwable ex, boolean flag) {
                loadingDialog.dismiss();
                LogHelper.e("登录失败:" + ex.getMessage());
                if (onAuthResultCallback!=null){
                    onAuthResultCallback.onAuthFailure(-1,"网络异常");
                }
            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onSuccess(ResultBody<Account> result) {
                // The auth mode is stored as MOBILE whenever any response arrives, including one
                // whose code is not SUCCESS.
                PreferencesHelper.getDefault().put(AuthSwitcherDialog.KEY_AUTH_MODE, AuthType.MOBILE.name());
                loadingDialog.dismiss();
                if (result.getCode() == ResultBody.SUCCESS) {
                    final Account account = result.getData();
                    // The account is saved with the entered number and MOBILE; success is reported
                    // only once the save returns true, and false becomes failure -2.
                    AccountManager.with().save(account, mobile, AuthType.MOBILE, new Callback.Callable<Boolean>() {
                        @Override
                        public void call(Boolean success) {
                            if (onAuthResultCallback != null) {
                                if (success){
                                    onAuthResultCallback.onAuthSuccess(account,AuthType.MOBILE);
                                }else{
                                    onAuthResultCallback.onAuthFailure(-2,"登录失败");
                                }
                            }
                        }
                    });
                } else {
                    LogHelper.e("登录失败:" + result.getMsg());
                    if (onAuthResultCallback!=null){
                        // The server's own code and message are passed to the callback unchanged.
                        onAuthResultCallback.onAuthFailure(result.getCode(),result.getMsg());
                    }
                }
            }
        });
    }

    /**
     * Returns a new instance on each call; the result callback must be set on it separately.
     */
    public static MobileLoginFragment getDefault() {
        return new MobileLoginFragment();
    }

    /**
     * Applies the same number checks as doLogin, without a code check, and requests a code of type
     * login_phone.
     */
    private void sendSmsCode() {
        String mobile = TextHelper.getEditText(mobileEdit).replaceAll(" +", "");
        if (TextHelper.isEmpty(mobile)) {
            ToastHelper.show("请输入手机号码");
            return;
        }
        if (!(TextHelper.isMobile(mobile, 11))) {
            ToastHelper.show("手机号码格式不正确");
            return;
        }

        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("mobile", mobile);
        postParams.put("type", "login_phone");
        loadingDialog.show();
        // Failures here only show a toast and log; onAuthResultCallback is not told about them.
        ClientRequest.with().post(HostConstants.manySendCode, postParams, new Callback.PrepareCallback<String, ResultBody<String>>() {
            @Override
            public ResultBody<String> prepare(String rawResult) throws Throwable {
                return ResultBody.format(rawResult);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                ToastHelper.show("发送验证码失败!");
                LogHelper.e(cex.getMessage());
                loadingDialog.dismiss();
            }

            @Override
            public void onError(Throwable ex, boolean flag) {
                ToastHelper.show("发送验证码失败!");
                LogHelper.e(ex.getMessage());
                loadingDialog.dismiss();
            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onSuccess(ResultBody<String> result) {
                loadingDialog.dismiss();
                if (result.getCode() == ResultBody.SUCCESS) {
                    ToastHelper.show("发送验证码成功!");
                    CustomCountDownTimer timer;
                    // Reuses the timer built in initData so that its callback, which drives the
                    // button state, stays attached; 60 * 1000 ms with 1000 ms ticks gives sixty
                    // one-second ticks.
                    if (countDownTimer.get() == null) {
                        timer = new CustomCountDownTimer(60 * 1000, 1000);
                        countDownTimer.set(timer);
                    } else {
                        timer = countDownTimer.get();
                    }
                    timer.start();
                } else {
                    ToastHelper.show(result.getMsg());
                }
            }
        });

    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_phone_login";
    }

    @Override
    protected void initData() {
        // Sixty seconds in total, ticking once per second; the callback below is the only place
        // the send button's text and clickability change.
        countDownTimer.set(new CustomCountDownTimer(60 * 1000, 1000));
        countDownTimer.get().setCallback(new CustomCountDownTimer.Callback() {
            @Override
            public void onFinish() {
                // When the countdown ends, the button is clickable again and its text asks the
                // user to request another code.
                sendSmsCode.setClickable(true);
                sendSmsCode.setText("重新获取");
            }

            @Override
            public void onTick(long secondsUntilFinished) {
                // Setting this on every tick keeps the button locked for the whole countdown.
                sendSmsCode.setClickable(false);
                // The timer reports whole seconds left, so 59 left is displayed as "59s".
                sendSmsCode.setText(String.format("%ss", secondsUntilFinished));
            }
        });

        loginRecordWindow = new LoginRecordWindow(getActivity());

        // Reads mobileEdit, so initView must already have bound it.
        loginRecordWindow.create((View) mobileEdit.getParent());
        loginRecordWindow.setOnItemClickCallback(new OnConsumer<LoginRecord>() {
            @Override
            public void accept(LoginRecord loginRecord) {
                // Picking a record copies its account value into the phone field.
                mobileEdit.setText(loginRecord.getAccount());
            }
        });
        loginRecordWindow.setOnDismissCallback(new Runnable() {
            @Override
            public void run() {
                // Any dismissal, including one not started by the arrow, turns the arrow back to
                // its closed rotation.
                loginExtendArrow.animate().rotationX(0).start();
            }
        });
        ViewHelper.setSingleClick(loginExtendArrow, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isSelected;
                // Either the selected flag or a showing window counts as open, so a tap closes the
                // popup if either is true; the flag is then set to the new state.
                if (view.isSelected() || loginRecordWindow.isShowing()) {
                    loginExtendArrow.animate().rotationX(0).start();
                    loginRecordWindow.dismiss();
                    isSelected = false;
                } else {
                    loginExtendArrow.animate().rotationX(180).start();
                    loginRecordWindow.show();
                    isSelected = true;
                }
                view.setSelected(isSelected);
            }
        });
    }

    @Override
    protected void initView(View rootView) {
        // Views are looked up by resource-name strings; both buttons use single-click wrappers.
        loadingDialog = LoadingDialogWrapper.create(getActivity());
        mobileEdit = findViewById(rootView, "xt_edit_phone");
        loginExtendArrow = findViewById(rootView, "xt_rl_record_icon");
        smsCodeEdit = findViewById(rootView, "xt_edit_verification_code");
        sendSmsCode = findViewById(rootView, "xt_send_code");
        ViewHelper.setSingleClick(sendSmsCode, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendSmsCode();
            }
        });
        loginButton = findViewById(rootView, "xt_tv_login");
        ViewHelper.setSingleClick(loginButton, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doLogin();
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Cancelling stops further ticks from writing to the button of a view that is being
        // destroyed.
        if (countDownTimer.get() != null) {
            countDownTimer.get().cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Pausing stops the countdown. If it was running, onFinish re-enables the button, so a new
        // code can be requested on return.
        if (countDownTimer.get() != null) {
            countDownTimer.get().finish();
        }
        super.onPause();
    }

    /**
     * May be called before or after the view exists; each request reads the field at the moment
     * its response arrives.
     */
    public void setOnAuthResultCallback(OnAuthResultCallback onAuthResultCallback) {
        this.onAuthResultCallback = onAuthResultCallback;
    }
}
