/*
 * Backs a list of recharge coupons in which the selection flag is stored on each
 * GameRechargeUseCoupon itself. setData replaces the internal list and addData appends to it, and
 * both then refresh the view. setCouponSelectStatus toggles one row and then runs an optional
 * follow-up, while getSelected reports the chosen coupon. getView reuses rows through ViewHolder
 * and paints each row's text color and check icon from the item's flag.
 */
package com.ixtalor.sdk.ui.goods.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.sdk.data.model.GameRechargeUseCoupon;

import java.util.ArrayList;
import java.util.List;

public class OrderPayCouponAdapter extends BaseAdapter {

    /**
     * Owned by the adapter; callers' lists are copied in element by element and the list objects
     * themselves are not kept.
     */
    private final List<GameRechargeUseCoupon> currentList = new ArrayList<>();

    /**
     * Appended items keep their own selected flags; nothing here clears the flags on rows already
     * in the list.
     */
    public void addData(List<GameRechargeUseCoupon> list) {
        currentList.addAll(list);
        notifyDataSetChanged();
    }

    public void clear() {
        if (!currentList.isEmpty()) {
            currentList.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return currentList.size();
    }

    @Override
    public GameRechargeUseCoupon getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position, so it changes whenever the list is replaced or
        // reordered.
        return position;
    }

    /**
     * Returns the first selected coupon in list order, or null when the list is empty or nothing
     * is selected.
     */
    public GameRechargeUseCoupon getSelected() {
        if (currentList.isEmpty()) {
            return null;
        }

        for (GameRechargeUseCoupon item : currentList) {
            if (item.isSelected()) {
                return item;
            }
        }

        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        Context context = parent.getContext();

        final GameRechargeUseCoupon gameRechargeUseCoupon = currentList.get(position);

        if (convertView == null) {
            holder = new ViewHolder();

            //获取视图
            convertView = LayoutInflater.from(parent.getContext()).inflate(ResHelper.getLayout(context, "xt_item_order_coupon"), null);
            //获取控件
            holder.xt_root_layout = ResHelper.findViewById(convertView, "xt_root_layout");
            holder.xt_tv_coupon_name = ResHelper.findViewById(convertView, "xt_tv_coupon_name");
            holder.xt_iv_check_tag = ResHelper.findViewById(convertView, "xt_iv_check_tag");
            //设置tag
            convertView.setTag(holder);

        } else {
            //取出Tag
            holder = (ViewHolder) convertView.getTag();
        }

        // Both branches set color and icon, so a recycled row never keeps the look of the item it
        // showed before.
        if (gameRechargeUseCoupon.isSelected()) {
            holder.xt_tv_coupon_name.setTextColor(ResHelper.getColor(context, "xt_color_forget_password"));
            holder.xt_iv_check_tag.setImageResource(ResHelper.getDrawable(context, "xt_wallet_pay_type_check"));
        } else {
            holder.xt_tv_coupon_name.setTextColor(ResHelper.getColor(context, "xt_color_login_normal"));
            holder.xt_iv_check_tag.setImageResource(ResHelper.getDrawable(context, "xt_wallet_pay_type_normal"));
        }
        holder.xt_tv_coupon_name.setText(gameRechargeUseCoupon.getName());

        return convertView;
    }

    public void setCouponSelectStatus(int position) {
        setCouponSelectStatus(position, null);
    }

    public void setCouponSelectStatus(int position, Runnable runnable) {
        LogHelper.e("选择优惠券" + position);
        if (currentList.isEmpty()) {
            return;
        }

        // A position at or past the end changes nothing, but the list is still refreshed and the
        // runnable still runs.
        if (currentList.size() > position) {
            // 已选中则全部取消,否则只选中当前项
            for (int i = 0; i < currentList.size(); i++) {
                // The clicked item's flag is re-read on every pass, so its change mid-loop shapes
                // the result. With three items and position 1 unselected, item 0 is cleared, item
                // 1 is set and item 2 is cleared. If item 1 was already selected, all three end up
                // cleared.
                if (currentList.get(position).isSelected()) {
                    currentList.get(i).setSelected(false);
                } else {
                    currentList.get(i).setSelected(i == position);
                }
            }
        }
        notifyDataSetChanged();

        if (runnable != null) {
            runnable.run();
        }
    }

    public void setData(List<GameRechargeUseCoupon> list) {
        currentList.clear();
        currentList.addAll(list);

        notifyDataSetChanged();
    }

    public static class ViewHolder {
        public RelativeLayout xt_root_layout;
        public TextView xt_tv_coupon_name;
        public ImageView xt_iv_check_tag;
    }
}
