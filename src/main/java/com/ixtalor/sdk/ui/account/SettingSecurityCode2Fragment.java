/*
 * Second step of setting or changing the security password: the user types the new password twice,
 * and it is posted together with the SMS code and verification token produced by the first step.
 * toBundle packs those values and a flag saying whether a password already exists, and initData
 * unpacks them before any submission. confirmModify checks login, both fields, length and equality
 * in that order and shows the first failure as a toast. Otherwise it posts the change and runs the
 * completion callback on success.
 */
package com.ixtalor.sdk.ui.account;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.SoftKeyboardHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.Account;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;

import java.util.HashMap;

public class SettingSecurityCode2Fragment extends BaseFragment {

    private static final String EXTRA_VERIFY_CODE="verify_code";
    private static final String EXTRA_VERIFY_TOKEN="verify_token";
    private static final String EXTRA_HAS_SECURITY_CODE="has_security_code";
    private EditText etLevel2Pwd;
    private EditText etLevel2RePwd;
    private LoadingDialogWrapper loadingDialog;
    private String verifyCode;
    private String verifyToken;
    /**
     * This flag only chooses the wording of the success toast, modified or set; the request is the
     * same either way.
     */
    private boolean hasSecurityCode;
    private Runnable onCompletedCallback;

    public static Bundle toBundle(boolean hasSecurityCode,String verifyCode,String verifyToken){
        Bundle bundle=new Bundle();
        bundle.putString(EXTRA_VERIFY_CODE,verifyCode);
        bundle.putString(EXTRA_VERIFY_TOKEN,verifyToken);
        bundle.putBoolean(EXTRA_HAS_SECURITY_CODE,hasSecurityCode);
        return bundle;
    }

    /**
     * Validation stops at the first failing check. For example, an empty confirmation field is
     * reported before a short password, and a 5-character password with a matching confirmation is
     * rejected for its length before equality is compared.
     */
    private void confirmModify(View view){
        SoftKeyboardHelper.hideSoftInput(view);
        String message;
        Account account= AccountManager.with().getAccount();
        if(account==null || TextHelper.isEmpty(account.getToken())){
            message="请先登录";
        } else {
            String password=TextHelper.getEditText(etLevel2Pwd).replaceAll(" +","");
            if(TextHelper.isEmpty(password)){
                message="请输入安全密码";
            } else {
                String repassword=TextHelper.getEditText(etLevel2RePwd).replaceAll(" +","");
                if(TextHelper.isEmpty(repassword)){
                    message="请"+"再次输入安全密码";
                } else if(password.length()<6){
                    message="安全密码必须为6位数字";
                } else if(password.equals(repassword)){
                    loadingDialog.show();
                    HashMap<String,String> params=new HashMap<>();
                    params.put("token",account.getToken());
                    params.put("mobile",account.getMobile());
                    params.put("pay_password",password);
                    // These two values come from the first step through the arguments; they are
                    // empty strings if the arguments were missing.
                    params.put("sms_code",verifyCode);
                    params.put("tokens",verifyToken);
                    ClientRequest.with().post(HostConstants.modPayPasswordNew, params, new Callback.PrepareCallback<String, ResultBody<Account>>() {
                        @Override
                        public ResultBody<Account> prepare(String result) throws Throwable {
                            // Parsing is left entirely to Account.format; onSuccess uses only the
                            // code and msg of the result.
                            return Account.format(result);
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
                        public void onSuccess(ResultBody<Account> result) {
                            loadingDialog.dismiss();
                            // The completion callback runs only on a success code. If no callback
                            // is registered, the server message is shown instead of the success
                            // toast.
                            if(result.getCode()==ResultBody.SUCCESS && onCompletedCallback!=null) {
                                ToastHelper.show(hasSecurityCode?"修改成功":"设置成功");
                                onCompletedCallback.run();
                            } else {
                                ToastHelper.show(result.getMsg());
                            }
                        }
                    });
                    return;
                } else {
                    message="两次输入的密码不一直";
                }
            }
        }
        ToastHelper.show(message);
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_setting_security_code_2";
    }

    @Override
    protected void initData() {
        Bundle bundle=getArguments()!=null?getArguments():Bundle.EMPTY;
        // Empty-string defaults keep the request parameters non-null when the fragment is created
        // without toBundle.
        verifyCode=bundle.getString(EXTRA_VERIFY_CODE,"");
        verifyToken=bundle.getString(EXTRA_VERIFY_TOKEN,"");
        hasSecurityCode=bundle.getBoolean(EXTRA_HAS_SECURITY_CODE,false);
    }

    @Override
    protected void initView(View view) {
        loadingDialog= LoadingDialogWrapper.create(getActivity());
        etLevel2Pwd=findViewById(view,"xt_et_level2_pwd");
        etLevel2RePwd=findViewById(view,"xt_et_level2_repwd");
        ViewHelper.setSingleClick(findViewById(view,"xt_tv_set_level2_pwd_confirm"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmModify(view);
            }
        });
    }

    public void setOnCompletedCallback(Runnable onCompletedCallback) {
        this.onCompletedCallback = onCompletedCallback;
    }
}
