/*
 * Base for one menu tab: subclasses supply the icon and title. The public flags hold the row's
 * selection and badge state, which MenuNavTabAdapter writes and reads.
 */
package com.ixtalor.sdk.ui.menu.callback;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.ixtalor.core.content.ContextCompat;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.core.widget.viewpager.OnFragmentResult;

/**
 * @Description OnMenuFragmentCallback
 */
public abstract class OnMenuFragmentCallback extends OnFragmentResult {

    // 菜单选中
    public boolean isSelected;
    // 是否显示红点
    public boolean isShowBadgeView;

    // 图标
    public Drawable createTabIcon() {
        // With this default null icon, the row's ImageView shows no image.
        return null;
    }

    protected Drawable formatTabIcon(Context context, String drawableName) {
        // Finds the drawable id by resource name string rather than by a generated id.
        int iconId = ResHelper.getDrawable(context, drawableName);
        return ContextCompat.getDrawable(context, iconId);
    }

    // 是否显示红点
    public void setShowBadgeView(boolean showBadgeView) {
        isShowBadgeView = showBadgeView;
    }
}
