/*
 * Backs a list of recharge vouchers shown with their remaining balance, tracking selection through
 * a flag stored on each GameRechargeUseVoucher. Data enters through setData, which replaces the
 * list, or addData, which appends to it. setVoucherSelectStatus toggles one row and then runs a
 * follow-up, resetSelectStatus clears every flag, and getSelected returns the chosen voucher. Each
 * change calls notifyDataSetChanged so that getView repaints rows from the flags, reusing inflated
 * rows through ViewHolder.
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

import com.ixtalor.core.util.ResHelper;
import com.ixtalor.sdk.data.model.GameRechargeUseVoucher;

import java.util.ArrayList;
import java.util.List;

public class OrderPayVoucherAdapter extends BaseAdapter {

    /**
     * Owned by the adapter; callers' lists are copied in element by element and are not kept.
     */
    private final List<GameRechargeUseVoucher> currentList = new ArrayList<>();

    public void addData(List<GameRechargeUseVoucher> list) {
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
    public GameRechargeUseVoucher getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns the first selected voucher in list order, or null for an empty list or when nothing
     * is selected.
     */
    public GameRechargeUseVoucher getSelected() {
        if (currentList.isEmpty()) {
            return null;
        }

        for (GameRechargeUseVoucher item : currentList) {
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

        final GameRechargeUseVoucher gameRechargeUseVoucher = currentList.get(position);

        // A row is inflated only when no recycled view is offered; a recycled view already carries
        // its ViewHolder as its tag.
        if (convertView == null) {
            holder = new ViewHolder();

            //获取视图
            convertView = LayoutInflater.from(context).inflate(ResHelper.getLayout(context, "xt_item_order_voucher"), null);

            //获取控件
            holder.xt_root_layout = ResHelper.findViewById(convertView, "xt_root_layout");
            holder.xt_text_view = ResHelper.findViewById(convertView, "xt_text_view");
            holder.xt_tv_voucher_name = ResHelper.findViewById(convertView, "xt_tv_voucher_name");
            holder.xt_iv_check_tag = ResHelper.findViewById(convertView, "xt_iv_check_tag");
            //设置tag
            convertView.setTag(holder);

        } else {
            //取出Tag
            holder = (ViewHolder) convertView.getTag();
        }

        // Color and icon are set on both paths, so reused rows don't keep a previous item's
        // selected look.
        if (gameRechargeUseVoucher.isSelected()) {
            holder.xt_text_view.setTextColor(ResHelper.getColor(context, "xt_color_forget_password"));
            holder.xt_tv_voucher_name.setTextColor(ResHelper.getColor(context, "xt_color_forget_password"));
            holder.xt_iv_check_tag.setImageResource(ResHelper.getDrawable(context, "xt_wallet_pay_type_check"));
        } else {
            holder.xt_text_view.setTextColor(ResHelper.getColor(context, "xt_color_login_normal"));
            holder.xt_tv_voucher_name.setTextColor(ResHelper.getColor(context, "xt_color_login_normal"));
            holder.xt_iv_check_tag.setImageResource(ResHelper.getDrawable(context, "xt_wallet_pay_type_normal"));
        }
        // The label is the voucher's surplus balance placed into a fixed currency pattern; a
        // balance of 5 shows as 5元代金券.
        holder.xt_tv_voucher_name.setText(String.format("%s元代金券", gameRechargeUseVoucher.getSurplusBalance()));

        return convertView;

    }

    /**
     * Clears every flag without touching the list itself, so getSelected returns null afterwards.
     */
    public void resetSelectStatus() {
        for (int i = 0; i < currentList.size(); i++) {
            currentList.get(i).setSelected(false);
        }
        notifyDataSetChanged();
    }

    public void setData(List<GameRechargeUseVoucher> list) {
        if (!currentList.isEmpty()) {
            currentList.clear();
        }

        currentList.addAll(list);
        notifyDataSetChanged();
    }

    public void setVoucherSelectStatus(int position, Runnable runnable) {
        if (currentList.isEmpty()) {
            return;
        }

        // Positions at or past the end skip the toggle, but the list is still refreshed and the
        // runnable still runs.
        if (currentList.size() > position) {
            // 已选中则全部取消,否则只选中当前项
            for (int i = 0; i < currentList.size(); i++) {

                // The clicked row is re-checked on every pass. If it starts selected, every row
                // ends up cleared. Otherwise, rows before it are cleared and the row itself is
                // set. Rows after it are then cleared, because it now reads as selected.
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

    public static class ViewHolder {
        public RelativeLayout xt_root_layout;
        public TextView xt_text_view;
        public TextView xt_tv_voucher_name;
        public ImageView xt_iv_check_tag;
    }
}
