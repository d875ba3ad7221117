/*
 * Base for activities that look up their layout and other resources by name through ResHelper
 * instead of generated ids, with each subclass naming its layout in getLayoutResName. onCreate
 * applies the screen orientation configured on XTApiManager, sets the content view, and then calls
 * initView and initData in that order. onDestroy restores the orientation that was requested
 * before.
 */
package com.ixtalor.core.base;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.ixtalor.core.util.ActivityOrientation;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.sdk.XTApiManager;

public abstract class BaseActivity extends Activity {

    /**
     * 默认的方向
     */
    private int defaultOrientation;

    protected <T extends View> T findViewById(String id) {
        return findViewById(ResHelper.getId(this, id));
    }

    protected int getAnim(String anim) {
        return ResHelper.getAnim(this, anim);
    }

    protected int getColor(String color) {
        return ResHelper.getColor(this, color);
    }

    protected Drawable getDrawable(String drawable) {
        return getResources().getDrawable(getDrawableId(drawable), getTheme());
    }

    protected int getDrawableId(String drawable) {
        return ResHelper.getDrawable(this, drawable);
    }

    protected abstract String getLayoutResName();

    protected String getString(String string) {
        return ResHelper.getString(this, string);
    }

    protected int getStyle(String style) {
        return ResHelper.getStyle(this, style);
    }

    protected void initData() {
    }

    protected void initView() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Captured before the configured orientation is applied, so onDestroy can put it back.
        defaultOrientation = getRequestedOrientation();
        ActivityOrientation screenOrientation = XTApiManager.with().getScreenOrientation();
        if (screenOrientation != null) {
            setRequestedOrientation(screenOrientation.orientation);
        }
        super.onCreate(savedInstanceState);
        setContentView(ResHelper.getLayout(this, getLayoutResName()));

        // Runs after setContentView, so findViewById(String) in initView can reach the layout's
        // views; initData follows once those views exist.
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        setRequestedOrientation(defaultOrientation);
        super.onDestroy();
    }
}
