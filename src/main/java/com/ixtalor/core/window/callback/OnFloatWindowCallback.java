package com.ixtalor.core.window.callback;

import android.view.View;

/**
 * Result of a float-window operation; view is the window's root layout.
 */
public interface OnFloatWindowCallback {
    /**
     * Called for every operation, not only create, and msg explains the result.
     */
    void createdResult(View view, boolean success, String msg);
}
