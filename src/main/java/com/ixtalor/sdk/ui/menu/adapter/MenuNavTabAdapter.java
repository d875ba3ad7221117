/*
 * Backs the menu ListView with a list of OnMenuFragmentCallback objects, one per row, and each
 * callback also stores its row's selected and badge flags. setDataChanged replaces the list, while
 * setNavTabSelected and setBadgeView update the flags. Each of them notifies the list, so getView
 * redraws every row from those flags. The selected flag drives the selector state of both icon and
 * title.
 */
package com.ixtalor.sdk.ui.menu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtalor.core.util.ResHelper;
import com.ixtalor.sdk.ui.menu.callback.OnMenuFragmentCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * @Description MenuNavTabAdapter
 */
public class MenuNavTabAdapter extends BaseAdapter {

    /**
     * Row order here is the position every caller uses. The list is cleared and refilled but never
     * reassigned.
     */
    private final List<OnMenuFragmentCallback> currentList = new ArrayList<>();

    @Override
    public int getCount() {
        return currentList.size();
    }

    @Override
    public OnMenuFragmentCallback getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are simply positions, so they do not stay with an item across setDataChanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OnMenuFragmentCallback callback = getItem(position);
        ViewHolder holder;
        Context context = parent.getContext();
        // A new row is inflated and its three views are looked up once. Recycled rows read those
        // views back from the tag.
        if (convertView == null) {
            convertView =
                LayoutInflater.from(context)
                    .inflate(ResHelper.getLayout(context, "xt_item_nav_menu_tab"), null);
            holder = new ViewHolder();
            holder.badgeView = ResHelper.findViewById(convertView, "menu_tab_badge");
            holder.iconView = ResHelper.findViewById(convertView, "menu_tab_icon");
            holder.titleView = ResHelper.findViewById(convertView, "menu_tab_title");
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Icon and title are requested from the callback every time a row is bound, not cached.
        holder.iconView.setImageDrawable(callback.createTabIcon());
        holder.titleView.setText(callback.createTitle());
        // 修改SELECTOR状态
        holder.iconView.setSelected(callback.isSelected);
        holder.titleView.setSelected(callback.isSelected);
        // 是否显示BadgeView
        holder.badgeView.setVisibility(callback.isShowBadgeView ? View.VISIBLE : View.GONE);
        return convertView;
    }

    /**
     * 1.设置菜单项
     *
     * @param callbackList List<OnMenuFragmentCallback>
     * @param runnable     Runnable
     */
    public void setDataChanged(List<OnMenuFragmentCallback> callbackList, Runnable runnable) {
        // Old rows are cleared before the new ones are copied in, so the list mirrors
        // callbackList. The runnable, if any, runs after the notify.
        if (!this.currentList.isEmpty()) {
            this.currentList.clear();
        }
        this.currentList.addAll(callbackList);
        notifyDataSetChanged();
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * 1.设置菜单项
     *
     * @param callbacks OnMenuFragmentCallback[]
     */
    public void setDataChanged(OnMenuFragmentCallback... callbacks) {
        // Arrays.asList wraps the varargs array, and addAll copies its elements into currentList.
        setDataChanged(Arrays.asList(callbacks), null);
    }

    /**
     * 2.根据点击情况，修改菜单项
     *
     * @param position int
     */
    public void setNavTabSelected(int position) {
        if (currentList.isEmpty()) {
            return;
        }
        // Exactly one row ends up selected when position is in range. An out-of-range position
        // clears every selection.
        for (int index = 0; index < currentList.size(); index++) {
            currentList.get(index).isSelected = index == position;
        }
        notifyDataSetChanged();
    }

    /**
     * 3.是否显示BadgeView
     *
     * @param position      int
     * @param showBadgeView boolean
     */
    public void setBadgeView(int position, boolean showBadgeView) {
        if (currentList.isEmpty()) {
            return;
        }
        // Only the row at position changes. An out-of-range position changes nothing but still
        // triggers a redraw.
        for (int index = 0; index < currentList.size(); index++) {
            if (index == position) {
                currentList.get(index).isShowBadgeView = showBadgeView;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * ViewHolder
     */
    private static class ViewHolder {

        private View badgeView;
        private ImageView iconView;
        private TextView titleView;
    }
}
