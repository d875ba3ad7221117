package com.ixtalor.core.window;

import android.content.Context;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Root view of the float window. It hands every touch, the first layout and configuration changes
 * to FloatWindow, and keeps a drag from ending in a click on the content.
 */
public class FloatWindowParentLayout extends FrameLayout {

    /**
     * setWindow must run before the first touch, since onInterceptTouchEvent reads this.
     */
    private FloatWindow window;
    private OnTouchEventCallback onTouchEventCallback;
    private Runnable onLayoutChangedCallback;
    private OnConfigurationChangedCallback onConfigurationChangedCallback;

    public FloatWindowParentLayout(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every event reaches the callback before the children see it, so the drag state is
        // already updated when onInterceptTouchEvent reads it.
        if (onTouchEventCallback != null) {
            onTouchEventCallback.onTouch(this, ev);
        }
        // The children still get the event unless onInterceptTouchEvent takes it.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once a drag starts the content gets ACTION_CANCEL, so no click fires on release.
        return window.isDrag();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs once per callback set, after the first layout that follows it.
        if (onLayoutChangedCallback != null) {
            Runnable callback = onLayoutChangedCallback;
            // Cleared before running, so a callback that sets a new one or causes another layout
            // does not rerun itself.
            onLayoutChangedCallback = null;
            callback.run();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (onConfigurationChangedCallback != null) {
            onConfigurationChangedCallback.onChanged(this, newConfig);
        }
    }

    public void setOnConfigurationChangedCallback(OnConfigurationChangedCallback callback) {
        this.onConfigurationChangedCallback = callback;
    }

    public void setOnLayoutChangedCallback(Runnable callback) {
        this.onLayoutChangedCallback = callback;
    }

    public void setOnTouchCallbacks(OnTouchEventCallback callback) {
        this.onTouchEventCallback = callback;
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public FloatWindowParentLayout setWindow(FloatWindow window) {
        this.window = window;
        return this;
    }

    public interface OnTouchEventCallback {
        void onTouch(View view, MotionEvent event);
    }

    public interface OnConfigurationChangedCallback {
        void onChanged(View view, Configuration configuration);
    }
}
