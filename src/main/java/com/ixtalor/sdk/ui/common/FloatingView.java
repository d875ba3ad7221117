/*
 * The view for the floating ball: it inflates xt_widget_floating_window into itself when
 * constructed and has no other behavior.
 */
package com.ixtalor.sdk.ui.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.ixtalor.core.util.ResHelper;

/**
 * Content of the float window: the ball icon.
 */
public class FloatingView extends FrameLayout {

    public FloatingView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(ResHelper.getLayout(context, "xt_widget_floating_window"), this, true);
    }
}
