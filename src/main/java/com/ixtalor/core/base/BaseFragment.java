/*
 * Base for fragments that inflate a layout named by getLayoutResName and look up views, colors,
 * dimensions, drawables, strings and styles by name through ResHelper. After the view is created,
 * the root is made clickable and set to give focus to its children first. initView and initData
 * then run in that order.
 */
package com.ixtalor.core.base;

import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixtalor.core.content.ContextCompat;
import com.ixtalor.core.util.ResHelper;

public abstract class BaseFragment extends Fragment {

    private void handleRootViewFocus(View view) {
        // A clickable root consumes taps on its empty areas, so they do not reach the views of
        // whatever lies beneath this fragment's layout.
        view.setClickable(true);
        // With FOCUS_AFTER_DESCENDANTS, the root takes focus only when no child wants it.
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }
    }

    protected int dialogStyle() {
        // Returns the resolved style id, unlike BaseDialogFragment.dialogStyle, which returns the
        // name.
        return getStyle("AppTheme.ThemeOverlay.AlertDialog");
    }

    protected <T extends View> T findViewById(View view, String id) {
        return view.findViewById(ResHelper.getId(getActivity(), id));
    }

    protected int getAnim(String anim) {
        return ResHelper.getAnim(getActivity(), anim);
    }

    protected int getColor(String color) {
        return ResHelper.getColor(getActivity(), color);
    }

    protected int getDimen(String dimen) {
        return ResHelper.getDimen(getActivity(), dimen);
    }

    protected Drawable getDrawable(String drawable) {
        return ContextCompat.getDrawable(getActivity(), getDrawableId(drawable));
    }

    protected int getDrawableId(String drawable) {
        return ResHelper.getDrawable(getActivity(), drawable);
    }

    protected abstract String getLayoutResName();

    protected String getString(String string) {
        return ResHelper.getString(getActivity(), string);
    }

    protected int getStyle(String style) {
        return ResHelper.getStyle(getActivity(), style);
    }

    protected void initData() {
    }

    protected void initView(View view) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResHelper.getLayout(getActivity(), getLayoutResName()), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        handleRootViewFocus(view);
        initView(view);
        initData();
    }
}
