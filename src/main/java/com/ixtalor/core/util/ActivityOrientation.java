package com.ixtalor.core.util;

import android.content.pm.ActivityInfo;

/**
 * Screen orientations a game can ask the SDK screens to use.
 */
public enum ActivityOrientation {
    /**
     * Fixed orientations: the screen does not turn with the device.
     */
    PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
    LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

    /**
     * The value for Activity.setRequestedOrientation.
     */
    public final int orientation;

    ActivityOrientation(int orientation) {
        this.orientation = orientation;
    }
}
