/*
 * Runs the real-name verification screen. A view switcher shows either an entry form or a masked
 * summary of the verified name and ID, depending on the current account. On submit, the typed name
 * and ID number are checked locally and then posted with the login token to the verification
 * endpoint. The response JSON is parsed in prepare into a ResultBody that carries a (name, ID)
 * pair. On success the stored account is updated, the summary is shown and a success result is
 * broadcast locally. A failure code, error or cancel instead broadcasts a failure result and shows
 * the form again.
 */
package com.ixtalor.sdk.ui.account;

import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.content.LocalBroadcastManager;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.core.widget.MaterialToolBar;
import com.ixtalor.sdk.data.AuthResult;
import com.ixtalor.sdk.data.ResultCode;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.Account;
import com.ixtalor.sdk.data.model.SecondaryAccountLoginResult;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;

import java.util.HashMap;

import org.json.JSONObject;

public class RealNameAuthFragment extends BaseFragment {

    /**
     * Run by the toolbar's navigation click; while it is unset, pressing back in the toolbar does
     * nothing.
     */
    private Runnable onBackCallback;
    private ViewSwitcher viewSwitcher;
    private EditText editRealName, editIdCard;
    private TextView realNameText, idCardText;
    private LoadingDialogWrapper loadingDialog;

    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_realname_auth";
    }

    @Override
    protected void initData() {
        refreshRealNameAuthResult(AccountManager.with().getAccount());
    }

    @Override
    protected void initView(View rootView) {
        loadingDialog = LoadingDialogWrapper.create(getActivity());

        MaterialToolBar toolBar = findViewById(rootView, "realname_auth_toolbar");
        toolBar.setTitleSize(16f);
        toolBar.setTitleCentered(false);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onBackCallback != null) {
                    onBackCallback.run();
                }
            }
        });
        viewSwitcher = findViewById(rootView, "realname_auth_switcher");
        editRealName = findViewById(rootView, "realname_auth_edit_name");
        editIdCard = findViewById(rootView, "realname_auth_edit_idcard");
        realNameText = findViewById(rootView, "realname_auth_name");
        idCardText = findViewById(rootView, "realname_auth_card");
        View viewSubmit = findViewById(rootView, "realname_auth_submit");
        ViewHelper.setSingleClick(viewSubmit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 实名认证
                submitRealNameAuth();
            }
        });
    }

    /**
     * 刷新实名认证结果
     */
    private void refreshRealNameAuthResult(Account account) {
        // Child 0 is the input form and child 1 is the read-only summary. The summary text goes
        // through TextHelper's hide methods, so the raw name and ID number are not written into
        // the views.
        if (!account.isRealNameAuth()) {
            viewSwitcher.setDisplayedChild(0);
        } else {
            viewSwitcher.setDisplayedChild(1);
            idCardText.setText(TextHelper.hideIdCardNumber(account.getIdCard()));
            realNameText.setText(TextHelper.hideRealName(account.getRealName()));
        }
    }

    /**
     * Checks run in order: token, then name (all spaces removed, non-empty, Chinese), then ID
     * number (spaces removed, non-empty, valid format). The first failing check shows a toast and
     * returns before the loading dialog appears, so no request is sent. For example, a typed name
     * "张 三" is sent as "张三".
     */
    private void submitRealNameAuth() {

        // 获取用户Token
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }
        // 获取用户真实姓名
        String realName = TextHelper.getEditText(editRealName).replaceAll(" +", "");
        if (TextHelper.isEmpty(realName)) {
            ToastHelper.show("请输入真实姓名");
            return;
        }
        if (!TextHelper.isChinese(realName)) {
            ToastHelper.show("请输入正确真实姓名");
            return;
        }
        // 获取用户身份证号码
        String idCard = TextHelper.getEditText(editIdCard).replaceAll(" +", "");
        if (TextHelper.isEmpty(idCard)) {
            ToastHelper.show("请输入证件号码");
            return;
        }
        if (!TextHelper.isIdCard(idCard)) {
            ToastHelper.show("请输入正确的证件号码");
            return;
        }
        // 请求实名认证
        loadingDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("realname", realName);
        params.put("idcard", idCard);
        params.put("token", token);
        ClientRequest.with().post(HostConstants.userVerified, params, new Callback.PrepareCallback<String, ResultBody<Pair<String, String>>>() {
            @Override
            public ResultBody<Pair<String, String>> prepare(String result) throws Throwable {
                // A missing "code" reads as 0 and a missing "msg" as an empty string, because the
                // opt methods fall back to defaults instead of throwing.
                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.optInt("code");
                String msg = jsonObject.optString("msg");
                ResultBody<Pair<String, String>> resultBody;
                if (jsonObject.has("data")
                        && jsonObject.optJSONObject("data") != null) {
                    JSONObject data = jsonObject.optJSONObject("data");
                    // A field missing from "data" becomes an empty string, not null.
                    String realName = data != null ? data.optString("realname") : "";
                    String idCard = data != null ? data.optString("idcard") : "";
                    resultBody = ResultBody.create(Pair.create(realName, idCard), code, msg);
                } else {
                    // No "data" object means the body is built without a (name, ID) pair.
                    resultBody = ResultBody.create(code, msg);
                }
                return resultBody;
            }

            @Override
            public void onSuccess(ResultBody<Pair<String, String>> result) {
                loadingDialog.dismiss();
                if (result.getCode() == ResultBody.SUCCESS) {
                    ToastHelper.show("认证成功");
                    // The name and ID saved and shown are the values returned by the server, not
                    // the text typed into the form.
                    String realName = result.getData().first;
                    String idCard = result.getData().second;

                    // The persisted record is updated through modifyRealName, and the Account from
                    // getAccount is also given the new values before refreshing. This lets the
                    // summary show the verified name and ID right away.
                    AccountManager.with().modifyRealName(realName, idCard);

                    Account account = AccountManager.with().getAccount();
                    account.setRealName(realName);
                    account.setIdCard(idCard);
                    refreshRealNameAuthResult(account);
                    setRealNameAuthCompleted(realName, idCard);
                } else {
                    // The server's own message is shown. The failure handler then switches back to
                    // the form and broadcasts a failure.
                    ToastHelper.show(result.getMsg());
                    setRealNameAuthFailure();
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                loadingDialog.dismiss();
                ToastHelper.show("网络异常");
                LogHelper.e(throwable.getMessage());
                setRealNameAuthFailure();
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {
                loadingDialog.dismiss();
                ToastHelper.show("网络异常");
                LogHelper.e(e.getMessage());
                setRealNameAuthFailure();
            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * 实名认证完成，实名信息
     *
     * @param realName 姓名
     * @param idCard   证件号码
     */
    private void setRealNameAuthCompleted(String realName, String idCard) {
        // 小号的认证结果
        SecondaryAccountLoginResult secondaryAccount = AccountManager.with().getSecondaryAccount();

        // The uid and token placed in the result come from the secondary account, not the login
        // token used for the request. The nickname is read from AccountManager.
        AuthResult authResult = new AuthResult();
        authResult.setIdCard(idCard);
        authResult.setRealName(realName);
        authResult.setUid(secondaryAccount.getUid());
        authResult.setToken(secondaryAccount.getUserPlayToken());
        authResult.setNickname(AccountManager.with().getNickname());
        authResult.setCode(ResultCode.REAL_NAME_AUTH_SUCCESS);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(AuthResult.createRealNameAuthResultIntent(authResult));
    }

    /**
     * 实名认证失败
     */
    private void setRealNameAuthFailure() {
        // Returns the switcher to the input form. The failure broadcast carries only the result
        // code, with no name, ID or user fields.
        viewSwitcher.setDisplayedChild(0);
        AuthResult authResult = new AuthResult();
        authResult.setCode(ResultCode.REAL_NAME_AUTH_AUTH_FAILURE);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(AuthResult.createRealNameAuthResultIntent(authResult));
    }
}
