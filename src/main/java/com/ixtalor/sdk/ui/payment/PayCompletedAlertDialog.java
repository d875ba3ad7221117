/*
 * Shows a dialog that the user cannot cancel, reporting whether a payment succeeded or failed. The
 * static show method stores the outcome in the arguments bundle. initView binds the title, status
 * image and button, then initData reads the flag back to choose the text, icon and button colour
 * and to wire the button. Pressing the button passes the same flag to the callback set through
 * setOnCompletedCallback and closes the dialog. The width is reset to 65% of the screen width on
 * start, on resume and on every configuration change.
 */
package com.ixtalor.sdk.ui.payment;

import android.app.FragmentManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.DisplayHelper;
import com.ixtalor.core.util.ViewHelper;

/**
 * 支付完成提示窗
 */
public class PayCompletedAlertDialog extends BaseDialogFragment {

    /**
     * Key under which show stores the boolean outcome and initData reads it back.
     */
    private static final String EXTRA_COMPLETED_TYPE = "pay_completed_type";

    /**
     * Tags the fragment with the simple class name and returns whatever showDialog returns.
     */
    public static PayCompletedAlertDialog show(FragmentManager manager, boolean isSuccess) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA_COMPLETED_TYPE, isSuccess);
        return new PayCompletedAlertDialog()
                .showDialog(manager, PayCompletedAlertDialog.class.getSimpleName(), bundle);
    }

    private TextView titleView;
    private ImageView statusView;
    private TextView completedView;
    private Callback.Callable<Boolean> onCompletedCallback;

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_pay_completed_alert";
    }

    @Override
    protected void initData() {
        // Falling back to Bundle.EMPTY makes missing arguments read as false, so the dialog then
        // shows the failure state.
        final Bundle arguments = getArguments() != null ? getArguments() : Bundle.EMPTY;
        final boolean isSuccess = arguments.getBoolean(EXTRA_COMPLETED_TYPE, false);

        // These calls use the views bound in initView, so initView must have run before initData.
        titleView.setText(isSuccess ? "支付成功" : "支付失败");
        statusView.setImageResource(getDrawableId(isSuccess ? "xt_svg_success" : "xt_svg_failure"));
        completedView.setTextColor(Color.parseColor(isSuccess ? "#49BE51" : "#FF5100"));
        // The button is marked selected only on success.
        completedView.setSelected(isSuccess);
        // The callback receives the outcome before dismissal; with no callback registered the
        // button still closes the dialog.
        ViewHelper.setSingleClick(completedView, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onCompletedCallback != null) {
                    onCompletedCallback.call(isSuccess);
                }
                dismissAllowingStateLoss();
            }
        });
    }

    @Override
    protected void initView(View rootView) {
        // Turns off back-press and outside-touch dismissal, leaving the button as the only way to
        // close.
        setCancelable(false);
        titleView = findViewById(rootView, "pay_completed_title");
        statusView = findViewById(rootView, "pay_completed_status");
        completedView = findViewById(rootView, "pay_completed_button");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // For example, a screen width of 1080 gives 1080 × 0.65 = 702, and intValue drops any
        // fraction.
        setDialogWidth(BigDecimalHelper.multiplyOperation(DisplayHelper.getScreenWidth(), 0.65f).intValue());
    }

    @Override
    public void onResume() {
        super.onResume();
        setDialogWidth(BigDecimalHelper.multiplyOperation(DisplayHelper.getScreenWidth(), 0.65f).intValue());
    }

    @Override
    public void onStart() {
        super.onStart();
        setDialogWidth(BigDecimalHelper.multiplyOperation(DisplayHelper.getScreenWidth(), 0.65f).intValue());
    }

    /**
     * The field is read only at click time, so a callback set after show still receives the
     * result.
     */
    public void setOnCompletedCallback(Callback.Callable<Boolean> onCompletedCallback) {
        this.onCompletedCallback = onCompletedCallback;
    }
}
