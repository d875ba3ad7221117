/*
 * A ListView that measures itself tall enough for every row, instead of taking the height its
 * parent offers.
 */
package com.ixtalor.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class AutoMeasureListView extends ListView {
    public AutoMeasureListView(Context context) {
        this(context, null);
    }

    public AutoMeasureListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoMeasureListView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public AutoMeasureListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec keeps its mode in the top two bits, so MAX_VALUE >> 2 is the largest size it
        // can carry; AT_MOST with that size lets the list take its full content height.
        int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
