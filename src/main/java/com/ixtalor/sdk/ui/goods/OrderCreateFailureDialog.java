/*
 * Shows a non-cancelable notice after an order fails, offering either to close the host activity
 * or to pass the click to an external auth listener. Its width is recomputed from the screen width
 * on start, on resume and on every configuration change, so rotating the device resizes it.
 */
package com.ixtalor.sdk.ui.goods;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.DisplayHelper;

public class OrderCreateFailureDialog extends BaseDialogFragment {

    private View.OnClickListener authListener;

    private void refreshWindowSize(Configuration newConfig) {
        if (getActivity().getWindow() != null) {
            // Width is 75% of the screen in portrait and 50% otherwise; a 1080-pixel-wide screen
            // gives 810 in portrait and 540 in landscape.
            int width = BigDecimalHelper.multiplyOperation(DisplayHelper.getScreenWidth(), newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? 0.75d : 0.50d).intValue();
            // 设置宽高
            setDialogWidthAndHeight(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_order_create_failure";
    }

    @Override
    protected void initView(View view) {

        // Back presses and outside touches don't close the dialog, so the two buttons are the only
        // ways out of it.
        setCancelable(false);
        findViewById(view, "xt_tv_sure").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
                getActivity().finish();
            }
        });

        // This button does not dismiss the dialog itself; closing it is left to the listener set
        // with setAuthListener.
        findViewById(view, "xt_tv_continue_auth").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (authListener != null) {
                    authListener.onClick(v);
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshWindowSize(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshWindowSize(getResources().getConfiguration());
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshWindowSize(getResources().getConfiguration());
    }

    public void setAuthListener(View.OnClickListener listener) {
        this.authListener = listener;
    }
}
