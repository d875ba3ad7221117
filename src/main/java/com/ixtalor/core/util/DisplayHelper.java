/*
 * Converts dp to pixels using the context's display density, and reads the screen size and status
 * bar height in pixels from display metrics and platform dimension resources.
 */
package com.ixtalor.core.util;

import android.content.Context;
import android.content.res.Resources;

public class DisplayHelper {

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel. For example, 10 dp at density
        // 2.625 gives 26.25 + 0.5, which casts to 26.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * 0 when the platform names no status bar height.
     */
    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
