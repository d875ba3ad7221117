package com.ixtalor.core.widget.spring;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Wraps the one scrolling list given as its child in XML (a ListView or GridView). Pulling the
 * list down from its top past the header's height and releasing calls onRefresh; pulling it up
 * from its end past the footer's height calls onLoadmore. The header or footer stays in view
 * until onFinishFreshAndLoad.
 */
public class SpringView extends ViewGroup {

    /**
     * FOLLOW: the header and footer move with the list.
     */
    public enum Type {
        FOLLOW
    }

    private final int touchSlop;
    private View content;
    private BaseIndicator header;
    private BaseIndicator footer;
    private OnFreshListener listener;
    private ValueAnimator animator;
    private float downY;
    private float lastY;
    // How far the list is pulled: positive shows the header, negative the footer.
    private float offset;
    private boolean dragging;
    private boolean pullDown;
    private boolean over;
    private boolean busy;

    public SpringView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * A new animation cancels the last one, so two never fight over the scroll position.
     */
    private void animateTo(int scrollY) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofInt(getScrollY(), scrollY).setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo(0, (int) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    /**
     * Starts a pull once the finger has moved past the touch slop toward an end the list has
     * reached. No new pull starts while a refresh or load runs.
     */
    private boolean checkDrag(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging && !busy) {
            float dy = ev.getY() - downY;
            // Only a list that can no longer scroll toward the pull starts one.
            // canScrollVertically(-1) asks about the top, and 1 about the end.
            if (Math.abs(dy) > touchSlop && !content.canScrollVertically(dy > 0 ? -1 : 1)) {
                if (animator != null) {
                    animator.cancel();
                }
                dragging = true;
                pullDown = dy > 0;
                lastY = ev.getY();
                // A pull that interrupts a settling animation continues from where the view is,
                // not from zero.
                offset = -getScrollY();
                over = false;
                indicator().onDrag(false);
            }
        }
        return dragging;
    }

    private BaseIndicator indicator() {
        return pullDown ? header : footer;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only the first child counts as the list. Header and footer are added later by setHeader
        // and setFooter.
        content = getChildAt(0);
    }

    /**
     * Hides the header or footer after a refresh or load; does nothing when none runs.
     */
    public void onFinishFreshAndLoad() {
        // While busy is set, checkDrag starts no new pull, until this call clears it.
        if (busy) {
            busy = false;
            indicator().onFinish();
            animateTo(0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return checkDrag(ev);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        // The header sits just above the list and the footer just below; scrolling shows them.
        content.layout(0, 0, width, height);
        // Both header and footer must be set before the first layout, or this throws.
        header.layout(0, -header.getMeasuredHeight(), width, 0);
        footer.layout(0, height, width, height + footer.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The list fills the view, and the header and footer take their natural height. That
            // height is the pull threshold.
            child.measure(width, child == content
                    ? MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (checkDrag(ev)) {
                    // The list follows half the finger's move, and stays on the side the pull
                    // started.
                    offset += (ev.getY() - lastY) / 2;
                    offset = pullDown ? Math.max(0, offset) : Math.min(0, offset);
                    lastY = ev.getY();
                    // Scroll is the negative of offset. A 60 px finger move gives offset 30 and
                    // scrollY -30, so 30 px of header shows.
                    scrollTo(0, (int) -offset);
                    // onDrag is told only when the threshold is crossed, not on every move.
                    boolean isOver = Math.abs(offset) >= indicator().getHeight();
                    if (isOver != over) {
                        over = isOver;
                        indicator().onDrag(over);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (over) {
                        // Rests with the whole header or footer shown while the listener works.
                        busy = true;
                        indicator().onStart();
                        animateTo(pullDown ? -indicator().getHeight() : indicator().getHeight());
                        if (pullDown) {
                            // The listener must be set before any pull completes, or this throws.
                            listener.onRefresh();
                        } else {
                            listener.onLoadmore();
                        }
                    } else {
                        animateTo(0);
                    }
                }
                break;
            default:
                // DOWN lands here and resets the pull start point.
                checkDrag(ev);
                break;
        }
        // Every event is consumed, so the rest of the gesture keeps coming here.
        return true;
    }

    public void setFooter(BaseIndicator footer) {
        // Any earlier footer is removed first, so only one is ever a child.
        removeView(this.footer);
        this.footer = footer;
        addView(footer);
    }

    public void setHeader(BaseIndicator header) {
        removeView(this.header);
        this.header = header;
        addView(header);
    }

    public void setListener(OnFreshListener listener) {
        this.listener = listener;
    }

    /**
     * FOLLOW is the only type, so there is nothing to change.
     */
    public void setType(Type type) {
    }

    public interface OnFreshListener {

        void onRefresh();

        void onLoadmore();
    }
}
