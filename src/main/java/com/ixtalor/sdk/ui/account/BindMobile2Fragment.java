/*
 * Shows the account's bound mobile number, masked by TextHelper, and lets the user ask to change
 * it. Tapping the update button runs a callback supplied by the host, but only once the account
 * has a security code. initData writes to the views that initView looks up, so it depends on them
 * being set first.
 */
package com.ixtalor.sdk.ui.account;

import android.view.View;
import android.widget.TextView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.sdk.data.db.AccountManager;

public class BindMobile2Fragment extends BaseFragment {
    /**
     * Set by the host; if it is null, a tap does nothing beyond the security-code check.
     */
    private Runnable onModifyMobileCallback;

    private TextView tvBindMobile;
    private TextView tvUpdateBindPhone;

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_bind_mobile_2";
    }

    @Override
    protected void initData() {
        String mobile = AccountManager.with().getMobile();
        tvBindMobile.setText(String.format("已绑定手机号:%s", TextHelper.hideMobileNumber(mobile)));
        tvUpdateBindPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modifyMobile();
            }
        });
    }

    @Override
    protected void initView(View view) {
        // Views are looked up by resource name strings, not generated ids.
        tvBindMobile = findViewById(view, "xt_tv_bind_mobile");
        tvUpdateBindPhone = findViewById(view, "xt_tv_update_bind_phone");
    }

    private void modifyMobile() {
        // Without a security code, the user is told to set one first and the callback does not
        // run.
        if (!AccountManager.with().hasSecurityCode()) {
            ToastHelper.show("请先设置安全密码");
        } else if (onModifyMobileCallback != null) {
            onModifyMobileCallback.run();
        }
    }

    /**
     * The field is read at tap time, so the latest runnable set here is the one that runs.
     */
    public void setOnModifyMobileCallback(Runnable onModifyMobileCallback) {
        this.onModifyMobileCallback = onModifyMobileCallback;
    }
}
