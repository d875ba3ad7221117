package com.ixtalor.core.widget.spring;

import android.content.Context;
import android.widget.FrameLayout;

import com.ixtalor.core.util.ResHelper;

/**
 * Header or footer of a SpringView, built from a layout inflated into itself. Its height is the
 * pull distance that triggers the refresh or load.
 */
public abstract class BaseIndicator extends FrameLayout {

    public BaseIndicator(Context context, String layoutName) {
        super(context);
        // The layout is found by name, so a missing layout yields id 0 and inflation throws.
        inflate(context, ResHelper.getLayout(context, layoutName), this);
    }

    /**
     * Called when a pull starts (over false) and each time it crosses this view's height; over
     * tells whether a release now starts the action.
     */
    protected abstract void onDrag(boolean over);

    /**
     * The refresh or load has started.
     */
    protected abstract void onStart();

    /**
     * SpringView.onFinishFreshAndLoad ended the refresh or load.
     */
    protected abstract void onFinish();
}
