/*
 * A horizontal row of up to three linked wheels, inflated from a layout, for picking options by
 * index. setAdapter wraps each list in an ArrayWheelAdapter, applies the stored style fields to
 * each wheel and registers listeners that report all three current indices to one
 * OnOptionSelectedChangedListener when any wheel selects an item. The style setters only store
 * values, so they take effect at the next setAdapter call. A null second or third list leaves that
 * wheel with an empty adapter and hides it. During a touch gesture the view asks its parents not
 * to intercept, so a scrolling parent does not take the drag.
 */
package com.ixtalor.core.widget.wheelview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.ixtalor.core.util.ResHelper;
import com.ixtalor.core.widget.wheelview.adapter.ArrayWheelAdapter;
import com.ixtalor.core.widget.wheelview.listener.OnItemSelectedListener;
import com.ixtalor.core.widget.wheelview.listener.OnOptionSelectedChangedListener;

import java.util.Collections;
import java.util.List;

public class OptionWheelView extends LinearLayout {

    /**
     * Snapshot of the three wheels' current indices, built by getSelectedResultIndex; its public
     * fields are not tied back to the wheels and do not follow later scrolling.
     */
    public static class Result {
        public int index1;

        public int index2;

        public int index3;

        public Result(int index1, int index2, int index3) {
            this.index1 = index1;
            this.index2 = index2;
            this.index3 = index3;
        }
    }

    private final WheelView firstWheelView;
    private final WheelView secondWheelView;
    private final WheelView thirdWheelView;

    /**
     * Style values read only by setWheelViewConfig, which runs inside setAdapter, so a change made
     * after setAdapter shows only once setAdapter is called again.
     */
    private int textSize = 14;
    private int textColor = Color.BLACK;
    private int textColorHint = Color.GRAY;
    private int dividerColor = Color.GRAY;
    private WheelView.DividerType dividerType = WheelView.DividerType.FILL;
    private float lineSpacingMultiplier = 1;
    private boolean isCycle;

    /**
     * Shared by all three wheels and read when a callback fires, so it can be set before or after
     * setAdapter; while it is null, selections are not reported.
     */
    private OnOptionSelectedChangedListener onOptionSelectedChangedListener;

    public OptionWheelView(Context context) {
        this(context, null);
    }

    public OptionWheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OptionWheelView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public OptionWheelView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        setOrientation(HORIZONTAL);
        // The layout must hold three WheelViews with the ids looked up below, or the later calls
        // fail.
        inflate(context, ResHelper.getLayout(context, "xt_widget_option_wheel_view"), this);

        firstWheelView = ResHelper.findViewById(this, "wheel_option_first");
        secondWheelView = ResHelper.findViewById(this, "wheel_option_second");
        thirdWheelView = ResHelper.findViewById(this, "wheel_option_third");
    }

    private void setWheelViewConfig(WheelView wheelView) {
        wheelView.setIsOptions(true);
        // 字体大小
        wheelView.setTextSize(textSize);
        // 文字颜色
        wheelView.setTextColorCenter(textColor);
        wheelView.setTextColorOut(textColorHint);
        wheelView.setCyclic(isCycle);
        wheelView.setDividerColor(dividerColor);
        // 设置分割线的类型
        wheelView.setDividerType(dividerType);
        // 设置分割线之间的文字间距
        wheelView.setLineSpacingMultiplier(lineSpacingMultiplier);
    }

    public ArrayWheelAdapter<?> firstAdapter() {
        return firstWheelView.getAdapter();
    }

    public WheelView getFirstWheelView() {
        return firstWheelView;
    }

    public WheelView getSecondWheelView() {
        return secondWheelView;
    }

    /**
     * Reads each wheel's current item at the moment of the call.
     */
    public Result getSelectedResultIndex() {
        return new Result(
                firstWheelView.getCurrentItem(), secondWheelView.getCurrentItem(),
                thirdWheelView.getCurrentItem()
        );
    }

    public WheelView getThirdWheelView() {
        return thirdWheelView;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Down and move ask the ancestors to stop intercepting so that a scrolling parent cannot
        // take over a drag on a wheel; up and cancel release the request for the next gesture.
        if (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_MOVE) {
            requestDisallowInterceptTouchEvent(true);
        } else if (ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP) {
            requestDisallowInterceptTouchEvent(false);
        }
        // Delegating keeps the usual dispatch, so the wheels still receive the events.
        return super.onInterceptTouchEvent(ev);
    }

    public ArrayWheelAdapter<?> secondAdapter() {
        return secondWheelView.getAdapter();
    }

    /**
     * With only one list, the second and third wheels get empty adapters and are hidden.
     */
    public <X extends IWheelViewItemCallback> void setAdapter(List<X> firstList) {
        setAdapter(firstList, null);
    }

    public <X extends IWheelViewItemCallback, Y extends IWheelViewItemCallback>
    void setAdapter(List<X> firstList, List<Y> secondList) {
        setAdapter(firstList, secondList, null);
    }

    public <X extends IWheelViewItemCallback, Y extends IWheelViewItemCallback, Z extends IWheelViewItemCallback>
    void setAdapter(List<X> firstList, List<Y> secondList, List<Z> thirdList) {
        // Every call builds new adapters and listeners, replacing those from any earlier call.
        firstWheelView.setAdapter(new ArrayWheelAdapter<>(firstList));
        setWheelViewConfig(firstWheelView);
        // Reports the new first index together with the other wheels' current items; picking index
        // 4 while the others sit at 1 and 0 reports (4, 1, 0).
        firstWheelView.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                if (onOptionSelectedChangedListener != null) {
                    onOptionSelectedChangedListener.onOptionSelectedChanged(
                            index,
                            secondWheelView.getCurrentItem(),
                            thirdWheelView.getCurrentItem()
                    );
                }
            }
        });


        // A null list becomes an empty one so the wheel always has an adapter; GONE both hides the
        // wheel and frees its space in the row.
        List<Y> secondItems = secondList != null ? secondList : Collections.emptyList();
        secondWheelView.setAdapter(new ArrayWheelAdapter<>(secondItems));
        secondWheelView.setVisibility(secondList != null ? View.VISIBLE : View.GONE);
        secondWheelView.setCurrentItem(secondWheelView.getCurrentItem());
        setWheelViewConfig(secondWheelView);

        // Same pattern as the first wheel, with the new index in the middle slot.
        secondWheelView.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                if (onOptionSelectedChangedListener != null) {
                    onOptionSelectedChangedListener.onOptionSelectedChanged(
                            firstWheelView.getCurrentItem(),
                            index,
                            thirdWheelView.getCurrentItem()
                    );
                }
            }
        });


        // Same null handling as for the second wheel.
        List<Z> thirdItems = thirdList != null ? thirdList : Collections.emptyList();
        thirdWheelView.setAdapter(new ArrayWheelAdapter<>(thirdItems));
        thirdWheelView.setVisibility(thirdList != null ? View.VISIBLE : View.GONE);
        thirdWheelView.setCurrentItem(thirdWheelView.getCurrentItem());
        setWheelViewConfig(thirdWheelView);
        // Same pattern, with the new index in the last slot.
        thirdWheelView.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                if (onOptionSelectedChangedListener != null) {
                    onOptionSelectedChangedListener.onOptionSelectedChanged(
                            firstWheelView.getCurrentItem(),
                            secondWheelView.getCurrentItem(),
                            index
                    );
                }
            }
        });

        // Relayout so that changes in visibility and content are measured again.
        requestLayout();
    }

    /**
     * The style setters return this for chaining.
     */
    public OptionWheelView setCycle(boolean cycle) {
        isCycle = cycle;
        return this;
    }

    public OptionWheelView setDividerColor(int dividerColor) {
        this.dividerColor = dividerColor;
        return this;
    }

    public OptionWheelView setDividerType(WheelView.DividerType dividerType) {
        this.dividerType = dividerType;
        return this;
    }

    public OptionWheelView setLineSpacingMultiplier(float lineSpacingMultiplier) {
        this.lineSpacingMultiplier = lineSpacingMultiplier;
        return this;
    }

    /**
     * Unlike the style setters this returns nothing, and it takes effect at once without needing
     * setAdapter.
     */
    public void setOnOptionSelectedChangedListener(OnOptionSelectedChangedListener onOptionSelectedChangedListener) {
        this.onOptionSelectedChangedListener = onOptionSelectedChangedListener;
    }

    public OptionWheelView setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public OptionWheelView setTextColorHint(int textColorHint) {
        this.textColorHint = textColorHint;
        return this;
    }

    public OptionWheelView setTextSize(int textSize) {
        this.textSize = textSize;
        return this;
    }

    public ArrayWheelAdapter<?> thirdAdapter() {
        return thirdWheelView.getAdapter();
    }

}
