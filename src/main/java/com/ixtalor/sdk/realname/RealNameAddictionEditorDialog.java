/*
 * Dialog that collects a real name and ID number, checks them locally, then runs two server
 * requests in sequence. getUserPi submits the identity, and on success the account is updated with
 * real_name, id_card and pi before getUserIndulgeNew checks whether that player may log in. The
 * outcome reaches the nested OnRealNameAuthResultCallback as success, an anti-addiction prompt or
 * failure, and the dialog then dismisses itself. Its width is recomputed from the screen width at
 * start, on resume and on each configuration change.
 */
package com.ixtalor.sdk.realname;

import android.content.res.Configuration;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.DisplayHelper;
import com.ixtalor.core.util.KeyValue;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountManager;

import java.util.HashMap;

import org.json.JSONObject;

public class RealNameAddictionEditorDialog extends BaseDialogFragment {

    /**
     * Bound in initView and read by submitAuthentication, which only the submit button triggers,
     * so the views exist before they are read.
     */
    private TextView etName, etCard;
    /**
     * Typed as this class's nested interface, not the package-level one; it may be null, so every
     * notification checks it first.
     */
    private OnRealNameAuthResultCallback onRealNameAuthResultCallback;

    /**
     * 检测实名玩家是否符合防沉迷标准
     *
     * @param status   检测的实名状态
     * @param realName 真实姓名
     * @param idCard   实名认证的身份证号码
     */
    private void checkRealNamePlayerMeetsCriteria(int status, String pi,
                                                  String realName, String idCard) {
        // data.code 为 0 时可登录
        HashMap<String, String> field = new HashMap<>();
        // Only the current token is sent; the status, pi, name and ID card stay in the closure and
        // are handed to onAuthSuccess unchanged.
        field.put("token", AccountManager.with().getToken());
        Callback.PrepareCallback<String, ResultBody<Integer>> request =
                new Callback.PrepareCallback<String, ResultBody<Integer>>() {
                    @Override
                    public ResultBody<Integer> prepare(String body) throws Throwable {
                        JSONObject jsonObject = new JSONObject(body);
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        // The inner data.code becomes the result's data; without a data object the
                        // result has no data.
                        if (jsonObject.has("data") && jsonObject.optJSONObject("data") != null) {
                            JSONObject object = jsonObject.optJSONObject("data");
                            int dataCode = object.optInt("code");
                            return ResultBody.create(Integer.valueOf(dataCode), code, msg);
                        }
                        return ResultBody.create(code, msg);
                    }

                    @Override
                    public void onSuccess(ResultBody<Integer> result) {
                        // Login is allowed only when the outer code equals ResultBody.SUCCESS and
                        // data.code is 0; any other pair, such as SUCCESS with data.code 1, leads
                        // to the anti-addiction prompt rather than onAuthFailure.
                        if (result.getCode() == ResultBody.SUCCESS && result.getData() == 0) {// 可登录
                            if (onRealNameAuthResultCallback != null)
                                onRealNameAuthResultCallback.onAuthSuccess(status, pi, realName, idCard);
                        } else {// 禁止登录
                            if (onRealNameAuthResultCallback != null)
                                onRealNameAuthResultCallback.showAntiAddictionAlertDialog();
                        }
                        // Dismissed after either branch, so the caller is notified before the
                        // dialog closes.
                        dismissAllowingStateLoss();
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                        // A cancelled or failed check request reports onAuthFailure, even though
                        // the first request has already saved the identity to the account.
                        setAuthenticationFailure();
                    }

                    @Override
                    public void onError(Throwable throwable, boolean isOnCallback) {
                        setAuthenticationFailure();
                    }

                    @Override
                    public void onFinished() {
                    }
                };
        ClientRequest.with().post(HostConstants.getUserIndulgeNew, field, request);
    }

    private void refreshWindowSize(Configuration newConfig) {
        if (getActivity().getWindow() != null) {
            double widthMultiple;
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                widthMultiple = 0.75;
            } else {
                widthMultiple = 0.50;
            }
            // For a portrait screen width of 1080 px this gives 1080 × 0.75 = 810; in landscape at
            // 2340 px it gives 2340 × 0.50 = 1170, with intValue dropping any fraction.
            int width = BigDecimalHelper.multiplyOperation(DisplayHelper.getScreenWidth(), widthMultiple).intValue();
            setDialogWidthAndHeight(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Shared by every failure path: notify first, then dismiss.
     */
    private void setAuthenticationFailure() {
        if (onRealNameAuthResultCallback != null) onRealNameAuthResultCallback.onAuthFailure();
        dismissAllowingStateLoss();
    }

    /**
     * 提交认证并请求服务器
     */
    private void submitAuthentication() {
        String token = AccountManager.with().getToken();
        // Without a token the user only sees a toast and no request is made.
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }
        String realName = "";
        if (etName.getText() != null)
            realName = etName.getText().toString().replaceAll(" +", "");// 去掉所有空格
        String idCard = "";
        if (etCard.getText() != null)
            idCard = etCard.getText().toString().replaceAll(" +", "");// 去掉所有空格
        // Checks run in order and stop at the first failure with a toast, leaving the dialog open
        // for correction.
        if (TextHelper.isEmpty(realName)) {
            ToastHelper.show("姓名不能为空！");
            return;
        }
        if (TextHelper.isEmpty(idCard)) {
            ToastHelper.show("身份证号不能为空！");
            return;
        }
        if (!TextHelper.isIdCard(idCard)) {
            ToastHelper.show("请输入正确的证件号码");
            return;
        }

        HashMap<String, String> field = new HashMap<>();
        field.put("token", token);
        field.put("idcard", idCard);
        field.put("realname", realName);
        // realName and idCard are assigned twice, so they are not effectively final; these copies
        // let the anonymous callback capture them.
        String name = realName;
        String submittedIdCard = idCard;
        Callback.PrepareCallback<String, ResultBody<Pair<Integer, String>>> request =
                new Callback.PrepareCallback<String, ResultBody<Pair<Integer, String>>>() {
                    @Override
                    public ResultBody<Pair<Integer, String>> prepare(String body) throws Throwable {
                        LogHelper.d("实名认证结果：" + (TextHelper.isNotEmpty(body) ? body : ""));
                        JSONObject jsonObject = new JSONObject(body);
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        if (jsonObject.has("data") && jsonObject.optJSONObject("data") != null) {
                            JSONObject object = jsonObject.optJSONObject("data");
                            // A missing real_status or pi reads as 0 or an empty string and is
                            // still stored and passed on.
                            int realStatus = object.optInt("real_status");
                            String pi = object.optString("pi");
                            return ResultBody.create(Pair.create(realStatus, pi), code, msg);
                        }
                        return ResultBody.create(code, msg);
                    }

                    @Override
                    public void onSuccess(ResultBody<Pair<Integer, String>> result) {
                        if (result.getCode() == ResultBody.SUCCESS) {
                            int realStatus = result.getData().first;
                            String pi = result.getData().second;
                            // The account is updated before the login check, so the identity stays
                            // saved even when that check later fails.
                            AccountManager.with().modifyAccount(
                                    new KeyValue("real_name", name),
                                    new KeyValue("id_card", submittedIdCard),
                                    new KeyValue("pi", pi));
                            // This chains into the second request, which is what dismisses the
                            // dialog; until it finishes the dialog stays open.
                            checkRealNamePlayerMeetsCriteria(realStatus, pi, name, submittedIdCard);// 检测实名玩家是否符合标准
                        } else {
                            // A non-success code from the submit request ends the flow as a
                            // failure.
                            setAuthenticationFailure();
                        }
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                        setAuthenticationFailure();
                    }

                    @Override
                    public void onError(Throwable throwable, boolean isOnCallback) {
                        setAuthenticationFailure();
                    }

                    @Override
                    public void onFinished() {
                    }
                };
        ClientRequest.with().post(HostConstants.getUserPi, field, request);
    }

    @Override
    protected String dialogStyle() {
        // Style and layout are given as resource-name strings rather than R ids.
        return "AppTheme.ThemeOverlay.Transparent.AlertDialog";
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_real_name_auth_edit";
    }

    @Override
    protected void initView(View decorView) {
        etName = findViewById(decorView, "xt_tv_name");
        etCard = findViewById(decorView, "xt_tv_card");
        // 提交认证
        findViewById(decorView, "xt_tv_confirm_submit").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 提交实名验证
                submitAuthentication();
            }
        });
        // 返回
        findViewById(decorView, "xt_back").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogHelper.d("实名认证警告弹框——>返回");
                // Going back dismisses without calling the result callback, so the caller gets
                // neither success nor failure.
                dismissAllowingStateLoss();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputing here resizes the dialog when the device rotates.
        refreshWindowSize(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied on resume, and likewise on start, so the width matches the current orientation
        // whenever the dialog becomes visible.
        refreshWindowSize(getResources().getConfiguration());
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshWindowSize(getResources().getConfiguration());
    }

    /**
     * 设置实名认证结果回调
     */
    public void setOnRealNameAuthResultCallback(OnRealNameAuthResultCallback onRealNameAuthResultCallback) {
        // Each call replaces the previous callback; passing null silences all notifications.
        this.onRealNameAuthResultCallback = onRealNameAuthResultCallback;
    }

    /**
     * 实名认证的结果回调
     */
    public interface OnRealNameAuthResultCallback {

        /**
         * 实名认证失败
         */
        void onAuthFailure();

        /**
         * 实名认证通过
         *
         * @param auth 实名认证状态
         * @param pi   玩家唯一标识
         * @param name 真实姓名
         * @param card 身份证号码
         */
        void onAuthSuccess(int auth, String pi, String name, String card);

        /**
         * 显示防沉迷弹框
         */
        void showAntiAddictionAlertDialog();
    }
}
