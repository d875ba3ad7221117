/*
 * A bottom-sheet date picker for year, month and day, built on a TimeWheelView. getDefault shows
 * it with an optional title. The caller then registers a callback on the returned instance to
 * receive the picked date when confirm is tapped. If no title is given, the header mirrors the
 * wheel's current date and updates on every change. Otherwise the header keeps the title.
 */
package com.ixtalor.sdk.ui.common;

import android.app.FragmentManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.widget.wheelview.TimeWheelView;
import com.ixtalor.core.widget.wheelview.listener.OnTimeSelectedChangedListener;

/**
 * 年月日时间选择
 */
public class TimeSelectorDialog extends BaseDialogFragment {
    public static final String EXTRA_TITLE = "title";
    private Callback.Callable<String> onCompletedCallbacks;
    private TextView timeWheelTitle;
    private TimeWheelView timeWheelView;

    /**
     * The title goes into the arguments Bundle. The completion callback is not set here, so
     * callers must call setOnCompletedCallbacks on the returned dialog.
     */
    public static TimeSelectorDialog getDefault(FragmentManager fragmentManager,
                                                String extraTitle) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_TITLE, extraTitle);

        return new TimeSelectorDialog()
                .showDialog(fragmentManager, TimeSelectorDialog.class.getSimpleName(), bundle);
    }

    @Override
    protected String dialogStyle() {
        return "AppTheme.ThemeOverlay.BottomSheetDialog";
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_time_selector";
    }

    /**
     * An absent arguments Bundle or title key gives an empty title. That empty title selects the
     * mode in which the header follows the wheel.
     */
    @Override
    protected void initData() {
        setGravity(Gravity.BOTTOM);
        final String title = (getArguments() != null
                ? getArguments() : Bundle.EMPTY).getString(EXTRA_TITLE, "");
        int textColor = Color.parseColor("#333333");
        int textColorHint = Color.parseColor("#999999");
        int dividerColor = Color.parseColor("#FFD8D8D8");

        // The wheels show year, month and day and start at 1 January 2013. The wheels are cyclic,
        // and the configuration chain is finished with create() before the labels are set.
        timeWheelView.setDateShowType(true, true, true)
                .setStartYear(2013)
                .setStartMonth(1)
                .setStartDay(1)
                .setTextSize(16)
                .setTextColor(textColor)
                .setTextColorHint(textColorHint)
                .setTextGravity(Gravity.CENTER)
                .setDividerColor(dividerColor)
                .setLineSpacingMultiplier(2.0F)
                .setCycle(true)
                .create();
        timeWheelView.setLabels();

        if (TextHelper.isNotEmpty(title)) {
            timeWheelTitle.setText(title);
        } else {
            timeWheelTitle.setText(timeWheelView.getTime());
        }

        timeWheelView.setOnTimeSelectedChangedListener(new OnTimeSelectedChangedListener() {
            @Override
            public void onTimeSelectedChanged(String date) {
                // The title is checked on every change, so the header only follows the wheel when
                // no title was given.
                if (TextHelper.isEmpty(title)) {
                    timeWheelTitle.setText(date);
                }
            }
        });
    }

    @Override
    protected void initView(View rootView) {
        timeWheelView = findViewById(rootView, "time_wheel_view");
        timeWheelTitle = findViewById(rootView, "time_wheel_title");

        findViewById(rootView, "time_wheel_cancel").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The date is delivered and the dialog closed only when a callback is registered. Without
        // one, a tap on confirm does nothing.
        findViewById(rootView, "time_wheel_confirm").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onCompletedCallbacks != null) {
                    onCompletedCallbacks.call(timeWheelView.getTime());
                    dismissAllowingStateLoss();
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Bottom gravity is reapplied after each configuration change so the sheet stays at the
        // bottom.
        setGravity(Gravity.BOTTOM);
    }

    public void setOnCompletedCallbacks(Callback.Callable<String> onCompletedCallbacks) {
        this.onCompletedCallbacks = onCompletedCallbacks;
    }
}
