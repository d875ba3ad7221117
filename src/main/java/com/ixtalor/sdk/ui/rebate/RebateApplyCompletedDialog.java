/*
 * Shows a non-cancelable confirmation dialog after a rebate application, whose single OK button
 * runs an optional callback and then closes it.
 */
package com.ixtalor.sdk.ui.rebate;

import android.view.View;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.util.ViewHelper;

public class RebateApplyCompletedDialog extends BaseDialogFragment {

    private Runnable onCallback;

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_rebate_apply_completed";
    }

    @Override
    protected String dialogStyle() {
        return "AppTheme.ThemeOverlay.Transparent.AlertDialog";
    }

    @Override
    protected void initView(View parent) {
        setCancelable(false);
        ViewHelper.setSingleClick(findViewById(parent, "rebate_apply_ok"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs before the dismiss, so a caller that navigates away still
                // receives the click; with no callback the button just closes the dialog.
                if (onCallback != null) {
                    onCallback.run();
                }
                dismissAllowingStateLoss();
            }
        });
    }

    public void setOnCallback(Runnable onCallback) {
        this.onCallback = onCallback;
    }
}
