/*
 * Tells the user the login has expired and logs out. The logout runs from initData when the dialog
 * is set up, not from the button, and the confirm button only closes the dialog. show builds a new
 * dialog on each call; if showing it throws, a toast and a direct logout take its place so the
 * session still ends.
 */
package com.ixtalor.sdk.ui.auth;

import android.app.Activity;
import android.view.View;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.sdk.XTApiManager;

public class TokenExceedAlertDialog extends BaseDialogFragment {

    /**
     * A null activity shows nothing and does not log out.
     */
    public static void show(Activity activity) {
        if (activity != null) {
            try {
                TokenExceedAlertDialog dialog = new TokenExceedAlertDialog();
                if (dialog.isVisible()) {
                    dialog.dismissAllowingStateLoss();
                }
                dialog.showDialog(activity.getFragmentManager());
            } catch (Exception ignore) {
                ToastHelper.show("登录过期，请重新登录！");
                XTApiManager.with().logout();
            }
        }
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_token_exceed_alert";
    }

    @Override
    protected void initData() {
        LogHelper.e("登录过期，请重新登录！");
        XTApiManager.with().logout();
    }

    @Override
    protected void initView(View view) {
        // Back press cannot close it; the confirm button is the one way out.
        setCancelable(false);
        findViewById(view, "token_exceed_confirm").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

}
