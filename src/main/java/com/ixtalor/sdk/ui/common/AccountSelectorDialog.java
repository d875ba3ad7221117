/*
 * Shows a bottom-sheet dialog that lets the user pick one SecondaryAccount from a wheel. The list
 * travels in the fragment arguments built by toBundle. initView styles the wheel and wires the
 * buttons, and initData loads the list and moves the wheel to the first entry. Confirm passes the
 * item at the wheel's selected index to the callback set by setOnCallback, then dismisses; cancel
 * only dismisses. Dialog width is recomputed on start, on resume and on every configuration
 * change.
 */
package com.ixtalor.sdk.ui.common;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.DisplayHelper;
import com.ixtalor.core.widget.wheelview.OptionWheelView;
import com.ixtalor.core.widget.wheelview.adapter.ArrayWheelAdapter;
import com.ixtalor.sdk.data.model.SecondaryAccount;

import java.util.ArrayList;
import java.util.List;

public class AccountSelectorDialog extends BaseDialogFragment {

    private static final String EXTRA_ACCOUNT_LIST = "account_list";

    private OptionWheelView wheelView;
    private Callback.Callable<SecondaryAccount> onCallback;

    /**
     * Width is the full screen width in portrait and half of it otherwise, with height left as
     * wrap-content. Example: a 1080-pixel-wide landscape screen gives 540.
     */
    private void refreshWindowSize(Configuration newConfig) {
        if (getActivity().getWindow() == null) return;

        setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        int width = DisplayHelper.getScreenWidth();
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        double widthScale = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? 1.0 : 0.5;
        setDialogWidthAndHeight(BigDecimalHelper.multiplyOperation(width, widthScale).intValue(), height);
    }

    /**
     * A null list becomes an empty one. The copy into a new ArrayList is needed because
     * putParcelableArrayList only accepts an ArrayList.
     */
    public static Bundle toBundle(List<SecondaryAccount> secondaryAccountList) {
        if (secondaryAccountList == null) {
            secondaryAccountList = new ArrayList<>();
        }

        final Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(EXTRA_ACCOUNT_LIST, new ArrayList<>(secondaryAccountList));
        return bundle;
    }

    @Override
    protected String dialogStyle() {
        return "AppTheme.ThemeOverlay.BottomSheetDialog";
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_account_selector";
    }

    @Override
    protected void initData() {
        setGravity(Gravity.BOTTOM);
        // Without arguments, Bundle.EMPTY yields no list, so the wheel's adapter gets null.
        Bundle arguments = getArguments() != null ? getArguments() : Bundle.EMPTY;
        ArrayList<SecondaryAccount> items = arguments.getParcelableArrayList(EXTRA_ACCOUNT_LIST);
        wheelView.setAdapter(items);
        // The wheel starts on the first account, so confirming without scrolling picks item 0.
        wheelView.getFirstWheelView().setCurrentItem(0);
    }

    @Override
    protected void initView(View rootView) {
        wheelView = findViewById(rootView, "game_account_wheel");
        wheelView.setTextSize(16)
                .setLineSpacingMultiplier(2.0f)
                .setTextColor(0xFF333333)
                .setTextColorHint(0xFF999999)
                .setDividerColor(0xFFD8D8D8);

        findViewById(rootView, "game_account_wheel_cancel").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        findViewById(rootView, "game_account_wheel_confirm").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OptionWheelView.Result result = wheelView.getSelectedResultIndex();
                ArrayWheelAdapter adapter = wheelView.firstAdapter();
                // The bounds check means an out-of-range index does nothing. Example: with zero
                // items, index 0 fails 0 > 0, so no callback fires and the dialog stays open.
                if (adapter != null && adapter.getItemsCount() > result.index1) {
                    SecondaryAccount item = (SecondaryAccount) adapter.getItem(result.index1);
                    if (onCallback != null) onCallback.call(item);
                    // dismissAllowingStateLoss does not throw when the host's state has already
                    // been saved.
                    dismissAllowingStateLoss();
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 横竖屏切换时会触发此方法
        refreshWindowSize(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sizing is reapplied on resume as well as on start.
        refreshWindowSize(getResources().getConfiguration());
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshWindowSize(getResources().getConfiguration());
    }

    public void setOnCallback(Callback.Callable<SecondaryAccount> onCallback) {
        this.onCallback = onCallback;
    }
}
