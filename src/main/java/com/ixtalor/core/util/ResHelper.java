package com.ixtalor.core.util;

import android.content.Context;
import android.view.View;

/**
 * Looks resources up by name in the calling app's package, so no generated R ids are needed.
 */
public class ResHelper {

    private static int getIdentifier(Context context, String name, String type) {
        // The id is 0 when no resource of this name and type exists. With id 0, getColor,
        // getDimen, getString and getStringArray throw Resources.NotFoundException.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getLayout(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getAnim(Context context, String name) {
        return getIdentifier(context, name, "anim");
    }

    /**
     * Dotted names such as "AppTheme.ThemeOverlay.AlertDialog" are looked up as written.
     */
    public static int getStyle(Context context, String name) {
        return getIdentifier(context, name, "style");
    }

    public static int getDrawable(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    /**
     * The colour value, not its id.
     */
    public static int getColor(Context context, String name) {
        // This uses the theme-less getColor, so theme attributes in the colour are not resolved.
        return context.getResources().getColor(getIdentifier(context, name, "color"));
    }

    /**
     * The dimension in pixels.
     */
    public static int getDimen(Context context, String name) {
        // The size is rounded to whole pixels, and any non-zero size gives at least 1.
        return context.getResources().getDimensionPixelSize(getIdentifier(context, name, "dimen"));
    }

    public static String getString(Context context, String name) {
        return context.getString(getIdentifier(context, name, "string"));
    }

    public static String[] getStringArray(Context context, String name) {
        return context.getResources().getStringArray(getIdentifier(context, name, "array"));
    }

    public static <T extends View> T findViewById(View root, String idName) {
        // The result is cast to whatever view type the caller assigns it to.
        return root.findViewById(getId(root.getContext(), idName));
    }
}
