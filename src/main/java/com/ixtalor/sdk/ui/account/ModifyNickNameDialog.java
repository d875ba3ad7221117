/*
 * Dialog for changing the nickname. A live counter shows the length of the typed text with spaces
 * removed, and submit posts the cleaned nickname with the stored token. On success, the name the
 * server returns, not the typed one, is written to AccountManager and passed to the completion
 * callback before the dialog closes; failures leave it open with a toast. Cancel and the back key
 * close it without a request.
 */
package com.ixtalor.sdk.ui.account;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.KeyValue;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.Account;

import java.util.HashMap;
import java.util.Map;

/**
 * 修改昵称
 */
public class ModifyNickNameDialog extends BaseDialogFragment {
    private EditText etNickname;

    /**
     * Receives the nickname from the server response after a successful change; may be null.
     */
    private Callback.Callable<String> onCompletedCallback;

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_modify_nickname";
    }

    @Override
    protected void initView(View view) {
        // Turns off the dialog's built-in cancelling, although the key listener below still closes
        // it on back.
        setCancelable(false);
        etNickname = findViewById(view, "xt_et_nickname");
        final TextView tvCount = findViewById(view, "xt_tv_count");
        ViewHelper.setOnAfterTextChangedListener(etNickname, new Callback.Callable<String>() {
            @Override
            public void call(String param) {
                // Counts characters with every space removed, the same cleaning used on submit, so
                // "ab cd" shows 4/8; the 8 is only displayed and is not enforced here.
                String text = param.replaceAll(" +", "");
                tvCount.setText(String.format("%s/8", text.length()));
            }
        });
        findViewById(view, "xt_tv_cancel").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(view, "xt_tv_submit").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modifyNickname();
            }
        });
        // Any back key event dismisses the dialog and is reported as consumed; other keys return
        // false and fall through to default handling.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                boolean processed = false;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialogInterface.dismiss();
                    processed = true;
                }
                return processed;
            }
        });
    }

    private void modifyNickname() {
        String message;
        do {
            String token = AccountManager.with().getToken();
            if (TextHelper.isEmpty(token)) {
                message = "请先登录";
                break;
            }
            String text = TextHelper.getEditText(etNickname);
            // All runs of spaces are removed, so input made only of spaces counts as empty.
            final String nickname = text.replaceAll(" +", "");
            if (TextHelper.isEmpty(nickname)) {
                message = "请输入昵称";
                break;
            } else {
                Map<String, String> params = new HashMap<>();
                params.put("token", token);
                params.put("nickname", nickname);
                ClientRequest.with().post(HostConstants.changeNickName, params, new Callback.PrepareCallback<String, ResultBody<Account>>() {
                    @Override
                    public void onSuccess(ResultBody<Account> result) {
                        if (result.getCode() == ResultBody.SUCCESS) {
                            ToastHelper.show("昵称修改成功");
                            // Takes the nickname from the parsed Account in the response, so any
                            // change the server makes to it is what gets stored and reported.
                            String nickname = result.getData().getNickname();
                            AccountManager.with().modifyAccount(new KeyValue("nickname", nickname));
                            if (onCompletedCallback != null) {
                                onCompletedCallback.call(nickname);
                            }
                            // dismissAllowingStateLoss avoids an exception if the response arrives
                            // after the host saved its state.
                            dismissAllowingStateLoss();
                        } else {
                            ToastHelper.show(result.getMsg());
                        }
                    }

                    // Cancellation and errors share one failure toast and leave the dialog open
                    // for another try.
                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                        ToastHelper.show("昵称修改失败");
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        ToastHelper.show("昵称修改失败");
                    }

                    @Override
                    public void onFinished() {
                    }

                    @Override
                    public ResultBody<Account> prepare(String body) throws Throwable {
                        // Account.format turns the raw body into the ResultBody whose data
                        // onSuccess reads.
                        return Account.format(body);
                    }
                });
                return;
            }
        } while (false);
        ToastHelper.show(message);
    }

    public void setOnCompletedCallback(Callback.Callable<String> onCompletedCallback) {
        this.onCompletedCallback = onCompletedCallback;
    }
}
