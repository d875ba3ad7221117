package com.ixtalor.core.widget.wheelview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.ixtalor.core.widget.wheelview.adapter.ArrayWheelAdapter;
import com.ixtalor.core.widget.wheelview.listener.OnItemSelectedListener;

/**
 * A vertical wheel of items. The item in the middle band, between the two divider lines, is the
 * current one. A drag or fling settles on the nearest item and then reports it.
 */
public class WheelView extends View {

    /**
     * FILL draws the dividers across the whole width.
     */
    public enum DividerType {
        FILL
    }

    // Rows shown when the layout does not fix the height.
    private static final int VISIBLE_ITEMS = 5;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ArrayWheelAdapter<?> adapter;
    private OnItemSelectedListener onItemSelectedListener;
    private ValueAnimator animator;
    private VelocityTracker velocityTracker;

    // Scroll position in items: 2.5 is halfway between items 2 and 3. A cyclic wheel may pass the
    // ends while it moves.
    private float position;
    private float lastY;

    private boolean isOptions;
    private boolean cyclic;
    private String label = "";
    private int textColorCenter = Color.BLACK;
    private int textColorOut = Color.GRAY;
    private int dividerColor = Color.GRAY;
    private float lineSpacingMultiplier = 2;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        // 16 sp, the same default TimeWheelView uses.
        setTextSize(16);
    }

    private int count() {
        // No adapter counts as an empty wheel.
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    /**
     * Keeps a non-cyclic wheel between its first and last item.
     */
    private float clamp(float value) {
        // With no items the upper bound is -1, so the result is 0.
        return cyclic ? value : Math.max(0, Math.min(value, count() - 1));
    }

    private float itemHeight() {
        // For example, 16 sp at density 2 is 32 px, so a multiplier of 2 gives 64 px rows.
        return paint.getTextSize() * lineSpacingMultiplier;
    }

    private String itemText(int index) {
        Object item = adapter.getItem(index);
        // Items implementing IWheelViewItemCallback give their own preview text, and others use
        // String.valueOf.
        return item instanceof IWheelViewItemCallback
                ? ((IWheelViewItemCallback) item).createWheelPreviewText() : String.valueOf(item);
    }

    private void smoothScrollTo(float target) {
        animator = ValueAnimator.ofFloat(position, target).setDuration(300);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                position = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // Each settle has its own animator and its own flag.
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A new touch cancels the settle; only a finished one reports its item.
                if (!canceled) {
                    // Snaps to the exact index. A cyclic wheel that ran past an end is wrapped
                    // back into range on the same item.
                    position = getCurrentItem();
                    if (onItemSelectedListener != null) {
                        onItemSelectedListener.onItemSelected(getCurrentItem());
                    }
                }
            }
        });
        animator.start();
    }

    public ArrayWheelAdapter<?> getAdapter() {
        return adapter;
    }

    /**
     * The index of the item in the middle band; 0 for an empty wheel.
     */
    public int getCurrentItem() {
        int count = count();
        if (count == 0) {
            return 0;
        }
        // Math.round rounds halves up, so 2.5 gives item 3.
        int index = Math.round(clamp(position));
        // Wraps negatives too, so -1 with 12 items gives 11.
        return (index % count + count) % count;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = count();
        if (count == 0) {
            return;
        }
        float itemHeight = itemHeight();
        float centerY = getHeight() / 2F;
        Paint.FontMetrics fm = paint.getFontMetrics();
        // This is the item nearest the middle, and it gets the centre colour and the label.
        int first = Math.round(position);
        // Rows drawn on each side. A height of 320 px with 64 px rows gives 2 + 1 = 3, which
        // covers the partly visible edge rows.
        int rows = (int) (getHeight() / itemHeight / 2) + 1;
        for (int i = first - rows; i <= first + rows; i++) {
            // A cyclic wheel wraps the index instead.
            if (!cyclic && (i < 0 || i >= count)) {
                continue;
            }
            // Centre of row i. The baseline then moves by -(ascent + descent) / 2 so the glyphs
            // centre on it.
            float y = centerY + (i - position) * itemHeight;
            boolean isCenter = i == first;
            String text = itemText((i % count + count) % count);
            // Option wheels show the bare item; other wheels add their label to the current one.
            if (isCenter && !isOptions) {
                text += label;
            }
            paint.setColor(isCenter ? textColorCenter : textColorOut);
            // Centred between the paddings.
            canvas.drawText(text, (getWidth() + getPaddingLeft() - getPaddingRight()) / 2F, y - (fm.ascent + fm.descent) / 2, paint);
        }
        paint.setColor(dividerColor);
        // The two lines lie half a row above and below the middle, bounding the current item.
        canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, paint);
        canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps an exact or at-most height from the layout, and otherwise takes five
        // rows.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (itemHeight() * VISIBLE_ITEMS), heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (count() == 0) {
            // Returning false lets a parent handle touches on an empty wheel.
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (animator != null) {
                    // The wheel stops where it is, and the cancelled settle does not report.
                    animator.cancel();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A finger moving up makes lastY - getY positive and scrolls to later items.
                // Dividing by the row height turns pixels into items.
                position = clamp(position + (lastY - event.getY()) / itemHeight());
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            // A cancelled gesture settles the same way as a release.
            case MotionEvent.ACTION_CANCEL:
                // Velocity in pixels per second.
                velocityTracker.computeCurrentVelocity(1000);
                // The wheel runs on for 0.3 s at the release speed, then rests on the nearest item.
                float fling = velocityTracker.getYVelocity() * 0.3F / itemHeight();
                float target = clamp(position - fling);
                // Recycled after each gesture and obtained again on the next event.
                velocityTracker.recycle();
                velocityTracker = null;
                // Even a tap without movement runs this settle and then reports the current item.
                smoothScrollTo(Math.round(target));
                break;
        }
        // Also set on ACTION_DOWN, so the first move is measured from the touch point.
        lastY = event.getY();
        return true;
    }

    /**
     * The current index is kept, so setCurrentItem may follow to reapply or change it.
     */
    public void setAdapter(ArrayWheelAdapter<?> adapter) {
        this.adapter = adapter;
        invalidate();
    }

    /**
     * Moves without animation and without calling the listener.
     */
    public void setCurrentItem(int index) {
        if (animator != null) {
            animator.cancel();
        }
        // Not clamped here; getCurrentItem clamps or wraps it when read.
        position = index;
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void setDividerColor(int dividerColor) {
        this.dividerColor = dividerColor;
        invalidate();
    }

    /**
     * FILL is the only type, so there is nothing to change.
     */
    public void setDividerType(DividerType dividerType) {
    }

    /**
     * True for option wheels, which never show the label.
     */
    public void setIsOptions(boolean isOptions) {
        this.isOptions = isOptions;
        invalidate();
    }

    /**
     * Unit text drawn after the current item, such as "年".
     */
    public void setLabel(String label) {
        this.label = label;
        invalidate();
    }

    /**
     * Row height is the text size times this.
     */
    public void setLineSpacingMultiplier(float lineSpacingMultiplier) {
        this.lineSpacingMultiplier = lineSpacingMultiplier;
        // Row height changes the measured height.
        requestLayout();
        invalidate();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    public void setTextColorCenter(int textColorCenter) {
        this.textColorCenter = textColorCenter;
        invalidate();
    }

    public void setTextColorOut(int textColorOut) {
        this.textColorOut = textColorOut;
        invalidate();
    }

    /**
     * Size in sp.
     */
    public void setTextSize(float size) {
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                getResources().getDisplayMetrics()));
        requestLayout();
        invalidate();
    }
}
