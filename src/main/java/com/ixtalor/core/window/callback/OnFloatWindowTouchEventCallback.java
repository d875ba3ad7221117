package com.ixtalor.core.window.callback;

import android.view.MotionEvent;
import android.view.View;

/**
 * Gets every touch event of the float window; view is the window's root layout.
 */
public interface OnFloatWindowTouchEventCallback {
    /**
     * Called once per MotionEvent, from ACTION_DOWN through ACTION_UP or ACTION_CANCEL.
     */
    void onTouchEventChanged(View view, MotionEvent event);
}
