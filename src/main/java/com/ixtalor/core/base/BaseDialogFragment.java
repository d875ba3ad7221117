/*
 * Base for dialog fragments whose layout, style and other resources are looked up by name through
 * ResHelper. onCreate applies a no-title style from dialogStyle, and onCreateView inflates the
 * layout named by getLayoutResName. onViewCreated applies the orientation configured on
 * XTApiManager before calling initView and then initData, and onDestroyView restores the
 * activity's earlier orientation. The showDialog overloads replace any visible fragment under the
 * same tag and add this one with state loss allowed, so showing does not fail after the activity
 * has saved its state. The window helpers resize, position and dim the dialog once it exists.
 */
package com.ixtalor.core.base;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.ixtalor.core.content.ContextCompat;
import com.ixtalor.core.util.ActivityOrientation;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.sdk.XTApiManager;

import java.lang.reflect.Field;

/**
 * 通用的 DialogFragment
 */
public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * 默认的方向
     */
    private int defaultOrientation;

    /**
     * Does what DialogFragment.show() does by setting its private mDismissed and mShownByMe flags,
     * but commits with commitAllowingStateLoss. If either field lookup fails, the error is only
     * printed and the fragment is still added.
     */
    private void showDialogAllowingStateLoss(FragmentManager manager, String tag) {
        try {
            Field dismissed = DialogFragment.class.getDeclaredField("mDismissed");
            dismissed.setAccessible(true);
            dismissed.set(this, false);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
        try {
            Field shown = DialogFragment.class.getDeclaredField("mShownByMe");
            shown.setAccessible(true);
            shown.set(this, true);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    /**
     * 对话框的样式
     * @return 默认是 AppTheme.ThemeOverlay.AlertDialog
     */
    protected String dialogStyle() {
        // Subclasses override this to return another style name, which is resolved to an id in
        // onCreate.
        return "AppTheme.ThemeOverlay.AlertDialog";
    }

    /**
     * 兼容 view 的 findViewById 操作
     */
    protected <T extends View> T findViewById(View view, String res) {
        return view.findViewById(ResHelper.getId(getActivity(), res));
    }

    /**
     * 获取动画
     */
    protected int getAnim(String anim) {
        return ResHelper.getAnim(getActivity(), anim);
    }

    /**
     * 获取颜色对应的 id
     */
    protected int getColor(String color) {
        return ResHelper.getColor(getActivity(), color);
    }

    /**
     * 获取尺寸
     */
    protected int getDimen(String dimen) {
        return ResHelper.getDimen(getActivity(), dimen);
    }

    /**
     * 获取图片
     */
    protected Drawable getDrawable(String drawable) {
        return ContextCompat.getDrawable(getActivity(), getDrawableId(drawable));
    }

    protected int getDrawableId(String drawable) {
        return ResHelper.getDrawable(getActivity(), drawable);
    }

    /**
     * 获取视图布局的资源名
     */
    protected abstract String getLayoutResName();

    protected String getString(String string) {
        return ResHelper.getString(getActivity(), string);
    }

    /**
     * 获取资源样式
     */
    protected int getStyle(String style) {
        return ResHelper.getStyle(getActivity(), style);
    }

    /**
     * 初始化数据
     */
    protected void initData() {
    }

    /**
     * 初始化视图
     */
    protected void initView(View view) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run before the dialog is created, which is why it sits in onCreate rather
        // than in a later callback.
        setStyle(DialogFragment.STYLE_NO_TITLE, getStyle(dialogStyle()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResHelper.getLayout(getActivity(), getLayoutResName()), container, false);
    }

    @Override
    public void onDestroyView() {
        // Puts back the orientation saved in onViewCreated.
        getActivity().setRequestedOrientation(defaultOrientation);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Saved before the configured orientation is applied, so onDestroyView can restore it; a
        // null configuration leaves the activity unchanged.
        defaultOrientation = getActivity().getRequestedOrientation();
        ActivityOrientation screenOrientation = XTApiManager.with().getScreenOrientation();
        if (screenOrientation != null) {
            getActivity().setRequestedOrientation(screenOrientation.orientation);
        }

        initView(view);
        initData();
    }

    /**
     * 设置对话框高度
     */
    protected void setDialogHeight(Number height) {
        setDialogWidthAndHeight(WindowManager.LayoutParams.WRAP_CONTENT, height);
    }

    /**
     * 设置对话框宽度
     */
    protected void setDialogWidth(Number width) {
        setDialogWidthAndHeight(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * 设置对话框宽高
     */
    protected void setDialogWidthAndHeight(Number width, Number height) {
        Window window = getDialog().getWindow();
        // Needs the dialog to exist already; a missing window or a null width or height leaves the
        // layout as it is.
        if ((window == null) || (width == null) || (height == null)) {
            return;
        }
        // intValue truncates, so 300.7f becomes 300; MATCH_PARENT and WRAP_CONTENT pass through as
        // their negative constants.
        window.setLayout(width.intValue(), height.intValue());
    }

    /**
     * 设置背景遮罩层透明度
     * @param dimAmount 透明度，区间为 [0.0f, 1.0f]
     */
    protected void setDimAmount(float dimAmount) {
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setDimAmount(dimAmount);
        }
    }

    /**
     * 设置显示对齐方式
     */
    protected void setGravity(int gravity) {
        Window window = getDialog().getWindow();
        if (window == null) {
            return;
        }
        window.setGravity(gravity);
    }

    public <Dialog extends BaseDialogFragment> Dialog showDialog(FragmentManager fragmentManager) {
        // The tag defaults to the runtime class's simple name, so a subclass PayDialog is tagged
        // "PayDialog", and showing the same class again replaces the first instance if it is
        // visible.
        return showDialog(fragmentManager, this.getClass().getSimpleName());
    }

    public <Dialog extends BaseDialogFragment> Dialog showDialog(FragmentManager fragmentManager, String tag) {
        return showDialog(fragmentManager, tag, null);
    }

    public <Dialog extends BaseDialogFragment> Dialog showDialog(FragmentManager fragmentManager,
                                                String tag, Bundle args) {
        Fragment fg = null;
        try {
            fg = fragmentManager.findFragmentByTag(tag);
            // Only a visible fragment under this tag is removed; a hidden or absent one is left,
            // and this instance is added alongside it.
            if (fg != null && fg.isVisible()) {
                fragmentManager.beginTransaction().remove(fg).commitAllowingStateLoss();
            }
            if (args != null) {
                setArguments(args);
            }
            showDialogAllowingStateLoss(fragmentManager, tag);
            // This is an unchecked cast to whatever subtype the caller names; any exception while
            // showing is printed and yields null instead.
            return (Dialog) this;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
