/*
 * Binds VoucherList items to rows of the voucher item layout for one TicketType set by setType. It
 * uses the same replace-or-append data handling and ViewHolder recycling as the coupon adapter.
 * VoucherTypeListFragment sets the type once in initData, then feeds each server page through
 * setDataChanged, choosing replace or append by gesture. getView rewrites every text, background,
 * color and watermark on each call, so a reused row shows only the current voucher.
 */
package com.ixtalor.sdk.ui.ticket.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.sdk.data.model.TicketType;
import com.ixtalor.sdk.data.model.VoucherList;

import java.util.ArrayList;
import java.util.List;

public class VoucherListAdapter extends BaseAdapter {
    /**
     * The adapter owns this backing list. Only setDataChanged changes it, and every change is
     * followed by notifyDataSetChanged.
     */
    private final List<VoucherList> currentList = new ArrayList<>();
    /**
     * Needs a value before the first getView, because a null enum in the switch throws
     * NullPointerException.
     */
    private TicketType ticketType;

    @Override
    public int getCount() {
        return currentList.size();
    }

    @Override
    public VoucherList getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position is used as the id, so ids shift when pages are replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        Context context = parent.getContext();
        VoucherList voucher = getItem(position);
        // The holder is created and the child views are looked up only when no recycled row is
        // passed in. Otherwise the cached holder is read from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(ResHelper.getLayout(context, "xt_item_voucher_list"), null);
            holder.topContainer = ResHelper.findViewById(convertView, "voucher_top_container");
            holder.tvUseRange = ResHelper.findViewById(convertView, "xt_tv_use_range");
            holder.tvSymbol = ResHelper.findViewById(convertView, "voucher_symbol");
            holder.tvVoucherAmount = ResHelper.findViewById(convertView, "voucher_amount");
            holder.tvVoucherBalance = ResHelper.findViewById(convertView, "voucher_balance");
            holder.tvVoucherValidity = ResHelper.findViewById(convertView, "xt_tv_voucher_validity_period");
            holder.statusView = ResHelper.findViewById(convertView, "voucher_status");
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // 支持的游戏
        if (TextHelper.isEmpty(voucher.getGameName())) {
            holder.tvUseRange.setText(String.format("%s%s", ResHelper.getString(context, "xt_string_use_range"), ResHelper.getString(context, "xt_string_all_game")));
        } else {
            holder.tvUseRange.setText(String.format("%s%s", ResHelper.getString(context, "xt_string_use_range"), voucher.getGameName()));
        }
        // 货币单位
        holder.tvSymbol.setText(BigDecimalHelper.getCurrencySymbol());
        // 优惠券金额
        int voucherAmount = BigDecimalHelper.format(voucher.getUseBalance()).intValue();
        holder.tvVoucherAmount.setText(String.valueOf(voucherAmount));
        // 代金券余额
        holder.tvVoucherBalance.setText(String.format(ResHelper.getString(context, "xt_string_recharge_voucher"), voucher.getBalance()));

        // 优惠券有效期
        holder.tvVoucherValidity.setText(String.format("%s%s", ResHelper.getString(context, "xt_string_valid_period"), voucher.getEndTime()));
        // UNUSED uses the normal top and bottom backgrounds with white text and no watermark. USED
        // and EXPIRED both switch to the expired backgrounds and grey text and show a watermark,
        // differing only in its drawable. Every branch sets the same properties, so a recycled row
        // never inherits another state.
        switch (ticketType) {
            case UNUSED:
                // 顶部背景
                holder.topContainer.setBackgroundResource(ResHelper.getDrawable(context, "xt_icon_voucher_top_background"));
                holder.tvUseRange.setTextColor(Color.WHITE);
                holder.tvSymbol.setTextColor(Color.WHITE);
                holder.tvVoucherAmount.setTextColor(Color.WHITE);
                holder.tvVoucherBalance.setTextColor(Color.WHITE);
                holder.tvVoucherValidity.setTextColor(Color.WHITE);
                holder.tvVoucherValidity.setBackgroundResource(ResHelper.getDrawable(context, "xt_icon_voucher_down_background"));
                holder.statusView.setVisibility(View.GONE);
                break;
            case USED:
                holder.topContainer.setBackgroundResource(ResHelper.getDrawable(context, "xt_icon_voucher_top_background_expired"));
                holder.tvUseRange.setTextColor(Color.parseColor("#DEDEDE"));
                holder.tvSymbol.setTextColor(Color.parseColor("#DEDEDE"));
                holder.tvVoucherAmount.setTextColor(Color.parseColor("#DEDEDE"));
                holder.tvVoucherBalance.setTextColor(Color.parseColor("#DEDEDE"));
                holder.tvVoucherValidity.setTextColor(Color.parseColor("#DEDEDE"));
                holder.tvVoucherValidity.setBackgroundResource(ResHelper.getDrawable(context, "xt_icon_voucher_down_background_expired"));
                holder.statusView.setVisibility(View.VISIBLE);
                holder.statusView.setImageResource(ResHelper.getDrawable(context, "xt_watermark_use"));
                break;
            case EXPIRED:
                holder.topContainer.setBackgroundResource(ResHelper.getDrawable(context, "xt_icon_voucher_top_background_expired"));
                holder.tvUseRange.setTextColor(Color.parseColor("#DEDEDE"));
                holder.tvSymbol.setTextColor(Color.parseColor("#DEDEDE"));
                holder.tvVoucherAmount.setTextColor(Color.parseColor("#DEDEDE"));
                holder.tvVoucherBalance.setTextColor(Color.parseColor("#DEDEDE"));
                holder.tvVoucherValidity.setTextColor(Color.parseColor("#DEDEDE"));
                holder.tvVoucherValidity.setBackgroundResource(ResHelper.getDrawable(context, "xt_icon_voucher_down_background_expired"));
                holder.statusView.setVisibility(View.VISIBLE);
                holder.statusView.setImageResource(ResHelper.getDrawable(context, "xt_watermark_expired"));
                break;
        }
        return convertView;
    }

    /**
     * Replaces all rows with the given list.
     */
    public void setDataChanged(List<VoucherList> result) {
        setDataChanged(result, true);
    }

    /**
     * The fragment calls this with isClear true for first-page and refresh results, and false for
     * load-more pages. result must be non-null for addAll.
     */
    public void setDataChanged(List<VoucherList> result, boolean isClear) {
        if (isClear) {
            currentList.clear();
        }
        currentList.addAll(result);
        notifyDataSetChanged();
    }

    /**
     * The fragment calls this in initData before any data arrives. The notify redraws any rows
     * already shown with the new styling.
     */
    public void setType(TicketType type) {
        this.ticketType = type;
        notifyDataSetChanged();
    }

    /**
     * Caches the seven child views of one inflated row and is stored in that row's tag.
     */
    public static class ViewHolder {
        private LinearLayout topContainer;
        private TextView tvUseRange;
        private TextView tvSymbol;
        private TextView tvVoucherAmount;
        private TextView tvVoucherBalance;
        private TextView tvVoucherValidity;
        private ImageView statusView;
    }
}
