package com.ixtalor.core.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextCompat {

    /**
     * The drawable, themed by the context.
     */
    public static Drawable getDrawable(Context context, int resId) {
        // Context.getDrawable needs API 21 or later.
        return context.getDrawable(resId);
    }
}
