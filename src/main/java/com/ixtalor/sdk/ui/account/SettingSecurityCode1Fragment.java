/*
 * First step of setting a security password: the user enters a phone number, requests an SMS code,
 * then submits the code to exchange it for a verification token. sendCode and checkVerifyCode each
 * check login state and input in order and show the first failing message as a toast. When the
 * checks pass, they show a loading dialog and post a request whose raw JSON is turned into a
 * ResultBody in prepare. A successful send starts a shared countdown that disables the send button
 * until it finishes. A successful check passes the entered code and the returned token to the
 * callback set through setOnCompletedCallback.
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
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;

import java.util.HashMap;

import org.json.JSONObject;

public class SettingSecurityCode1Fragment extends BaseFragment {

    private EditText etAccount;
    private EditText etCode;
    private TextView tvGetCode;
    private LoadingDialogWrapper loadingDialog;
    /**
     * There is one timer per fragment: it starts after a code is sent, is finished when
     * verification is submitted and is cancelled in onDestroyView. Its tick and finish handlers
     * are attached in initData.
     */
    private final CustomCountDownTimer countDownTimer=new CustomCountDownTimer(60 * 1000, 1000);
    /**
     * Receives a Pair whose first is the entered SMS code and whose second is the token returned
     * for it.
     */
    private Callback.Callable<Pair<String,String>> onCompletedCallback;

    /**
     * 获取验证码
     */
    private void sendCode(View view){
        SoftKeyboardHelper.hideSoftInput(view);
        String message;
        String token= AccountManager.with().getToken();
        if(TextHelper.isEmpty(token)){
            message = "请登录";
        } else {
            // All runs of spaces are stripped, so an entry typed as "123 4567" is checked and sent
            // as "1234567".
            String phone= TextHelper.getEditText(etAccount).replaceAll(" +","");
            if(TextHelper.isEmpty(phone)){
                message="请输入手机号";
            } else if(!TextHelper.isMobile(phone)){
                message="手机号格式不正确";
            } else {
                // onCancelled, onError and onSuccess each dismiss the loading dialog, and
                // onFinished does nothing, so each of those three paths must keep its own dismiss.
                loadingDialog.show();
                HashMap<String,String> params=new HashMap<>();
                params.put("mobile",phone);
                // The phone number and the logged-in username go with this request, but not the
                // token checked above.
                params.put("type","modPaycode");
                params.put("username", AccountManager.with().getUsername());
                ClientRequest.with().post(HostConstants.manySendCode, params, new Callback.PrepareCallback<String, ResultBody<Integer>>() {
                    @Override
                    public ResultBody<Integer> prepare(String result) throws Throwable {
                        LogHelper.e("设置安全密码，获取验证码："+result);
                        JSONObject object=new JSONObject(result);
                        int code=object.optInt("code");
                        String msg=object.optString("msg");
                        ResultBody<Integer> data;
                        if(!object.has("data") || object.optJSONObject("data")==null){
                            data=ResultBody.create(code,msg);
                        } else {
                            JSONObject dataObject=object.optJSONObject("data");
                            int status= dataObject!=null?dataObject.optInt("status"):0;
                            data=ResultBody.create(status,code,msg);
                        }
                        return data;
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException e) {
                        ToastHelper.show("网络异常");
                        LogHelper.e(e.getMessage());
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e, boolean b) {
                        ToastHelper.show("网络异常");
                        LogHelper.e(e.getMessage());
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onFinished() {
                    }

                    @Override
                    public void onSuccess(ResultBody<Integer> result) {
                        loadingDialog.dismiss();
                        // getData is null-checked before the comparison with 1 because the Integer
                        // is unboxed there, and unboxing null would throw. A success code with any
                        // other status shows the server message instead.
                        if(result.getCode()==ResultBody.SUCCESS && result.getData()!=null && result.getData()==1){
                            ToastHelper.show("发送验证成功");
                            // The countdown starts here, not on click, so the send button stays
                            // usable when the request fails or the server refuses.
                            countDownTimer.start();
                        } else {
                            ToastHelper.show(result.getMsg());
                        }
                    }
                });
                // Returning here skips the toast below, which is reached only when one of the
                // checks above has failed.
                return;
            }
        }
        ToastHelper.show(message);
    }

    /**
     * 验证验证码是否正确
     */
    private void checkVerifyCode(View view){
        // This runs before any validation, so the countdown ends even when the input later turns
        // out to be invalid.
        countDownTimer.finish();
        SoftKeyboardHelper.hideSoftInput(view);
        String message;
        String token=AccountManager.with().getToken();
        if(TextHelper.isEmpty(token)){
            message="请先登录";
        } else {
            String mobile=TextHelper.getEditText(etAccount).replaceAll(" +","");
            if(TextHelper.isEmpty(mobile)){
                message="请输入手机号码";
            } else if(!TextHelper.isMobile(mobile)){
                message="请输入正确的手机号码";
            } else {
                // The code is stripped of spaces like the phone number. onSuccess also captures
                // it, so it can pass it on together with the token.
                String verifyCode=TextHelper.getEditText(etCode).replaceAll(" +","");
                if(TextHelper.isEmpty(verifyCode)){
                    message="请输入短信验证码";
                } else {
                    loadingDialog.show();
                    HashMap<String,String> params=new HashMap<>();
                    params.put("token",token);
                    params.put("mobile",mobile);
                    params.put("sms_code",verifyCode);
                    ClientRequest.with().post(HostConstants.modPaycode, params, new Callback.PrepareCallback<String,ResultBody<String>>() {
                        @Override
                        public ResultBody<String> prepare(String result) throws Throwable {
                            JSONObject object=new JSONObject(result);
                            int code=object.optInt("code");
                            String msg=object.optString("msg");
                            // the response carries a verification token, so only code and message are logged
                            LogHelper.e("设置安全码，验证手机号："+code+" "+msg);
                            ResultBody<String> data;
                            if(!object.has("data")
                                    || object.optJSONObject("data")==null){
                                data=ResultBody.create(code,msg);
                            } else {
                                JSONObject dataObject=object.optJSONObject("data");
                                String tempToken=dataObject!=null?dataObject.optString("token"):"";
                                data=ResultBody.create(tempToken,code,msg);
                            }
                            return data;
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException e) {
                            ToastHelper.show("网络异常");
                            LogHelper.e(e.getMessage());
                            loadingDialog.dismiss();
                        }

                        @Override
                        public void onError(Throwable e, boolean b) {
                            ToastHelper.show("网络异常");
                            LogHelper.e(e.getMessage());
                            loadingDialog.dismiss();
                        }

                        @Override
                        public void onFinished() {
                        }

                        @Override
                        public void onSuccess(ResultBody<String> result) {
                            loadingDialog.dismiss();
                            String message;
                            // A success code is not enough: the token must be non-empty and a
                            // callback must be registered, or the failure message is shown.
                            if(result.getCode()==ResultBody.SUCCESS){
                                String verifyToken=result.getData();
                                if(TextHelper.isNotEmpty(verifyToken) && onCompletedCallback!=null){
                                    onCompletedCallback.call(Pair.create(verifyCode,verifyToken));
                                    return;
                                }
                                message="验证失败";
                            } else {
                                message=result.getMsg();
                            }
                            ToastHelper.show(message);
                        }
                    });
                    return;
                }
            }
        }
        ToastHelper.show(message);
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_setting_security_code_1";
    }

    @Override
    protected void initData() {
        // The handlers use tvGetCode, which initView assigns. They fire only after the timer is
        // started by a click, so the view exists by then.
        countDownTimer.setCallback(new CustomCountDownTimer.Callback() {
            @Override
            public void onTick(long secondsUntilFinished) {
                // Every tick disables the button again and applies the xt_btn_down_bg_e1
                // background, so that state holds for the whole countdown.
                tvGetCode.setEnabled(false);
                tvGetCode.setBackgroundResource(getDrawableId("xt_btn_down_bg_e1"));
                // secondsUntilFinished is shown directly with an "s" suffix as the remaining time.
                tvGetCode.setText(String.format("%ss",secondsUntilFinished));
            }

            @Override
            public void onFinish() {
                tvGetCode.setEnabled(true);
                // Once the countdown finishes, the button is enabled again with a retry label and
                // its normal background.
                tvGetCode.setText("重新获取");
                tvGetCode.setBackgroundResource(getDrawableId("xt_btn_down_bg"));
            }
        });
    }

    @Override
    protected void initView(View view) {
        loadingDialog= LoadingDialogWrapper.create(getActivity());
        etAccount=findViewById(view,"xt_et_account");
        etCode=findViewById(view,"xt_et_code");
        tvGetCode=findViewById(view,"xt_tv_send");
        ViewHelper.setSingleClick(tvGetCode, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCode(view);
            }
        });
        ViewHelper.setSingleClick(findViewById(view,"xt_tv_next"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkVerifyCode(view);
            }
        });
    }

    @Override
    public void onDestroyView() {
        // The timer is cancelled before the view is torn down, so no later tick writes to the
        // destroyed text view.
        countDownTimer.cancel();
        super.onDestroyView();
    }

    public void setOnCompletedCallback(Callback.Callable<Pair<String, String>> onCompletedCallback) {
        this.onCompletedCallback = onCompletedCallback;
    }
}
