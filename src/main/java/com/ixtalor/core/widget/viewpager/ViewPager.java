/*
 * Lays out each live adapter page at its position times the pager width and moves between pages by
 * scrolling horizontally, so page n shows when scrollX is n * width. checkDrag runs first in
 * onInterceptTouchEvent, to take horizontal swipes from children, and then in onTouchEvent to
 * follow the finger; on release, setCurrentItem snaps to a page. populate keeps the items map
 * matched to the pages the adapter has created, and layout reads that map. Touch handling and
 * setCurrentItem read the adapter, so setAdapter must come first.
 */
package com.ixtalor.core.widget.viewpager;

import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Shows one adapter page at a time, laid side by side, and swipes between them. Pages within
 * the offscreen limit of the current one are kept; the adapter destroys the others.
 */
public class ViewPager extends ViewGroup {

    private final List<SimpleOnPageChangeListener> onPageChangeListeners = new ArrayList<>();
    // Live page objects by position.
    private final Map<Integer, Object> items = new HashMap<>();
    private final int touchSlop;
    private PagerAdapter adapter;
    private ValueAnimator animator;
    private int currentItem;
    /**
     * The default of 1 keeps at most three pages alive: the current page and one on each side.
     */
    private int offscreenPageLimit = 1;
    private float downX;
    private float downY;
    private float lastX;
    private boolean dragging;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Starts a drag once the finger has moved past the touch slop, more across than down.
     */
    private boolean checkDrag(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // lastX is reset when the drag begins, so the slop distance itself never scrolls the
            // pages.
            downX = lastX = ev.getX();
            downY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging) {
            float dx = Math.abs(ev.getX() - downX);
            // For example, with a 24 px slop, a move of 30 px across and 10 px down starts a drag.
            // A move of 30 px across and 40 px down does not, which leaves vertical scrolling to
            // the child.
            if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                if (animator != null) {
                    // A finger that lands mid-snap takes over from the animation at the present
                    // scroll position.
                    animator.cancel();
                }
                dragging = true;
                lastX = ev.getX();
            }
        }
        return dragging;
    }

    /**
     * Creates the pages in range of the current one and destroys the rest, in one adapter update.
     */
    private void populate() {
        int count = adapter.getCount();
        Iterator<Map.Entry<Integer, Object>> iterator = items.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Object> item = iterator.next();
            // A page is destroyed if it lies past the count after a data change or outside the
            // range. For example, with current page 4 and limit 1, only pages 3, 4 and 5 survive.
            if (item.getKey() >= count || Math.abs(item.getKey() - currentItem) > offscreenPageLimit) {
                adapter.destroyItem(this, item.getKey(), item.getValue());
                iterator.remove();
            }
        }
        // The range is clamped to the adapter's ends, so at page 0 with limit 1 only pages 0 and 1
        // are created. An empty adapter gives last = -1 and creates nothing.
        int last = Math.min(count - 1, currentItem + offscreenPageLimit);
        for (int i = Math.max(0, currentItem - offscreenPageLimit); i <= last; i++) {
            if (!items.containsKey(i)) {
                items.put(i, adapter.instantiateItem(this, i));
            }
        }
        if (items.containsKey(currentItem)) {
            adapter.setPrimaryItem(this, currentItem, items.get(currentItem));
        }
        adapter.finishUpdate(this);
    }

    private int positionOf(View child) {
        for (Map.Entry<Integer, Object> item : items.entrySet()) {
            // A child that matches no live page gets position -1, and onLayout skips it.
            if (adapter.isViewFromObject(child, item.getValue())) {
                return item.getKey();
            }
        }
        return -1;
    }

    private void smoothScrollToCurrent() {
        // Animates scrollX from its present value to the current page's left edge over 250 ms,
        // whatever the distance.
        animator = ValueAnimator.ofInt(getScrollX(), currentItem * getWidth()).setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo((int) animation.getAnimatedValue(), 0);
            }
        });
        animator.start();
    }

    public void addOnPageChangeListener(SimpleOnPageChangeListener listener) {
        onPageChangeListeners.add(listener);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return checkDrag(ev);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int position = positionOf(child);
            if (position >= 0) {
                // For example, page 2 of a 1080 px wide pager spans 2160 to 3240.
                child.layout(position * width, 0, (position + 1) * width, b - t);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int childWidth = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The current page's left edge moves with the width, so the scroll is reset to keep that
        // page in view after a resize.
        scrollTo(currentItem * w, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (checkDrag(ev)) {
                    // Clamping between the first and last pages' left edges prevents scrolling
                    // past either end. Dragging left raises scrollX and brings in the next page.
                    int maxScroll = (adapter.getCount() - 1) * getWidth();
                    int scrollX = (int) (getScrollX() + lastX - ev.getX());
                    scrollTo(Math.max(0, Math.min(scrollX, maxScroll)), 0);
                    lastX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // A quarter of a page's width past the current page turns to its neighbour.
                    int moved = getScrollX() - currentItem * getWidth();
                    // With a 1080 px width the threshold is 270 px. Starting from page 2 (scrollX
                    // 2160), a release at 2500 has moved 340 and goes to page 3; a release at 2300
                    // has moved only 140 and snaps back.
                    int step = moved > getWidth() / 4 ? 1 : moved < -getWidth() / 4 ? -1 : 0;
                    setCurrentItem(currentItem + step, true);
                }
                break;
            default:
                // Records the down point. Returning true for it keeps the rest of the gesture
                // coming to this view.
                checkDrag(ev);
                break;
        }
        return true;
    }

    /**
     * Shows page 0 of the adapter. The pager follows the adapter's notifyDataSetChanged.
     */
    public void setAdapter(final PagerAdapter adapter) {
        this.adapter = adapter;
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // The current page is clamped into the new range; for example, it drops from 5 to
                // 2 when the count falls to 3. The pages are then rebuilt, scrolled into place and
                // laid out again.
                currentItem = Math.max(0, Math.min(currentItem, adapter.getCount() - 1));
                populate();
                scrollTo(currentItem * getWidth(), 0);
                requestLayout();
            }
        });
        // On the first call currentItem is 0, so this creates page 0 and its neighbours within the
        // limit.
        populate();
    }

    /**
     * Calls onPageSelected when the page changes.
     */
    public void setCurrentItem(int item, boolean smoothScroll) {
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        // Compared before assignment, so listeners hear only real changes, and they hear them
        // after the scroll has started.
        boolean changed = item != currentItem;
        currentItem = item;
        populate();
        if (smoothScroll) {
            smoothScrollToCurrent();
        } else {
            if (animator != null) {
                animator.cancel();
            }
            scrollTo(item * getWidth(), 0);
        }
        if (changed) {
            for (SimpleOnPageChangeListener listener : onPageChangeListeners) {
                listener.onPageSelected(item);
            }
        }
    }

    /**
     * How many pages on each side of the current one stay alive.
     */
    public void setOffscreenPageLimit(int limit) {
        offscreenPageLimit = limit;
        // Repopulates at once, so lowering the limit immediately destroys pages that fall outside
        // it.
        populate();
    }

    /**
     * Told the new page after it changes; does nothing until overridden.
     */
    public static class SimpleOnPageChangeListener {

        public void onPageSelected(int position) {
        }
    }
}
