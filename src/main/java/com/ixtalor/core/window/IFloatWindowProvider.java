package com.ixtalor.core.window;

import com.ixtalor.core.window.callback.OnFloatWindowCallback;
import com.ixtalor.core.window.callback.OnFloatWindowTouchEventCallback;

/**
 * A window floating above the activity content. create() must run before show, hide or remove.
 */
public interface IFloatWindowProvider {

    IFloatWindowProvider create();

    boolean isShowing();

    void remove();

    /**
     * Runs the runnable once the window is removed.
     */
    void remove(Runnable runnable);

    /**
     * Replaces the result callback for create, show, hide and remove.
     */
    void setOnCallback(OnFloatWindowCallback callback);

    /**
     * Replaces the callback that gets every touch while dragging is enabled.
     */
    void setOnTouchEventCallback(OnFloatWindowTouchEventCallback callback);

    void setVisible(boolean visible);
}
