/*
 * Dialog for sending free-text feedback. initView makes the dialog non-cancelable, wires cancel to
 * dismiss, and wires submit to read the text, strip its spaces and call submitFeedback. The back
 * key is handled by hand because setCancelable(false) would otherwise block it. submitFeedback
 * checks for a login token and non-empty text and posts both to the opinion endpoint. On a SUCCESS
 * reply it confirms with a toast and closes the dialog; otherwise the dialog stays open and shows
 * the server's message or a retry prompt.
 */
package com.ixtalor.sdk.ui.customer;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountManager;

import java.util.HashMap;
import java.util.Map;

public class FeedbackDialog extends BaseDialogFragment {

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_feedback";
    }

    @Override
    protected void initView(View rootView) {
        // 点击空白区域不消失
        setCancelable(false);
        // Declared final so the submit listener can read it when clicked.
        final EditText etFeedback = findViewById(rootView, "xt_et_feedback");
        findViewById(rootView, "xt_tv_feedback_cancel").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 关闭对话框显示
                dismissAllowingStateLoss();
            }
        });

        // 点击提交的时候
        findViewById(rootView, "xt_tv_feedback_submit").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every run of spaces is removed, not just leading and trailing ones, so "a b" is
                // sent as "ab". Input made only of spaces becomes empty and is rejected by
                // submitFeedback. Tabs and newlines are kept.
                String content = TextHelper.getEditText(etFeedback).replaceAll(" +", "");
                submitFeedback(content);
            }
        });

        // Relies on getDialog() being non-null when initView runs.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean result = false;
                // setCancelable(false) also stops the back key, so this listener dismisses the
                // dialog itself and consumes the event. Other keys return false and keep their
                // default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    result = true;
                }
                return result;
            }
        });
    }

    /**
     * The login check comes before the content check, so a logged-out user sees the login prompt
     * even when the message is empty.
     */
    private void submitFeedback(String content) {
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }

        if (TextHelper.isEmpty(content)) {
            ToastHelper.show("请输入想反馈的问题");
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("message", content);

        ClientRequest.with().post(
                HostConstants.subOpinion,
                params,
                new Callback.PrepareCallback<String, ResultBody<?>>() {

                    @Override
                    public ResultBody<?> prepare(String loadData) throws Throwable {
                        // Only the code and the message are read below, so the untyped
                        // ResultBody.format is enough.
                        return ResultBody.format(loadData);
                    }

                    @Override
                    public void onError(Throwable t, boolean isOnCallback) {
                        // Network errors and cancellation both show the same retry toast and keep
                        // the dialog open with the typed text intact.
                        ToastHelper.show("反馈失败，请重试");
                        LogHelper.d(t.getMessage());
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException e) {
                        ToastHelper.show("反馈失败，请重试");
                        LogHelper.d(e.getMessage());
                    }

                    @Override
                    public void onSuccess(ResultBody<?> result) {
                        if (result.getCode() == ResultBody.SUCCESS) {
                            ToastHelper.show("反馈成功");
                            dismissAllowingStateLoss();
                        } else {
                            // A server-side rejection shows the server's own message and leaves
                            // the dialog open for another attempt.
                            ToastHelper.show(result.getMsg());
                        }
                    }

                    @Override
                    public void onFinished() {
                    }
                });
    }
}
