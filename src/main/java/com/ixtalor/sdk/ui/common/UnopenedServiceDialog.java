/*
 * A non-cancelable notice shown outside service hours, with a time line, a message and a confirm
 * button. The confirm button only reports to the exit-game callback and does not dismiss the
 * dialog itself, so the dialog stays until that callback acts.
 */
package com.ixtalor.sdk.ui.common;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.sdk.XTApiCallbacks;

/**
 * 非服务时间
 */
public class UnopenedServiceDialog extends BaseDialogFragment {
    private XTApiCallbacks.OnExitGameCallbacks onExitGameCallbacks;
    private TextView tvContent;
    private TextView tvTime;

    /**
     * Builds the arguments this dialog reads. The title is shown in the time view and the content
     * in the message view, and a null value for either shows as "".
     */
    public static Bundle toBundle(String title, String content) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("content", content);
        return bundle;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_non_service";
    }

    @Override
    protected void initData() {
        Bundle arguments = getArguments() != null ? getArguments() : Bundle.EMPTY;
        tvTime.setText(arguments.getString("title", ""));
        tvContent.setText(arguments.getString("content", ""));
    }

    @Override
    protected void initView(View rootView) {
        setCancelable(false);
        tvContent = findViewById(rootView, "xt_tv_content");
        tvTime = findViewById(rootView, "xt_tv_time");
        // The click is ignored if no exit callback was set, and with setCancelable(false) the
        // dialog then cannot be closed by the user.
        findViewById(rootView, "xt_tv_confirm_submit").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onExitGameCallbacks != null) {
                    onExitGameCallbacks.onCallback();
                }
            }
        });
    }

    public void setOnExitGameCallbacks(XTApiCallbacks.OnExitGameCallbacks onExitGameCallbacks) {
        this.onExitGameCallbacks = onExitGameCallbacks;
    }
}
