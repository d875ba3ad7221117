/*
 * Binds a list of CouponList items to recycled rows of the coupon item layout. Every row is styled
 * the same way, according to one TicketType set through setType. The adapter owns the list, and
 * only setDataChanged changes it, either replacing or appending rows and then notifying the
 * ListView. getView inflates a row once and caches its child views in a ViewHolder kept as the
 * row's tag. On every call it rewrites all text, colors and watermark visibility, so nothing from
 * a previously shown coupon stays on a reused row.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.sdk.data.model.CouponList;
import com.ixtalor.sdk.data.model.TicketType;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：优惠券
 */
public class CouponListAdapter extends BaseAdapter {
    /**
     * The backing list is final, so the adapter always holds the same instance; only
     * setDataChanged fills it.
     */
    private final List<CouponList> currentList = new ArrayList<>();
    /**
     * Must be set before the first getView, because a switch on a null enum throws
     * NullPointerException.
     */
    private TicketType ticketType;

    @Override
    public int getCount() {
        return currentList.size();
    }

    @Override
    public CouponList getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across a data change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        Context context = parent.getContext();
        CouponList coupon = getItem(position);
        // Inflation and the view lookups happen only for a new row. A recycled row reuses the
        // holder stored in its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(ResHelper.getLayout(context, "xt_item_coupon_list"), null);

            holder = new ViewHolder();
            holder.leftContainer = ResHelper.findViewById(convertView, "coupon_left_container");
            holder.tvSymbol = ResHelper.findViewById(convertView, "coupon_amount_symbol");
            holder.tvAmount = ResHelper.findViewById(convertView, "xt_tv_coupon_denomination");
            holder.rightContainer = ResHelper.findViewById(convertView, "coupon_right_container");
            holder.tvUseCondition = ResHelper.findViewById(convertView, "xt_tv_use_condition");
            holder.tvCouponName = ResHelper.findViewById(convertView, "xt_tv_coupon_name");
            holder.tvCouponRange = ResHelper.findViewById(convertView, "xt_tv_coupon_range");
            holder.tvCouponValidity = ResHelper.findViewById(convertView, "xt_tv_coupon_validity_period");
            holder.statusView = ResHelper.findViewById(convertView, "coupon_status");

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // 货币单位
        holder.tvSymbol.setText(BigDecimalHelper.getCurrencySymbol());

        // 优惠券金额
        int amount = BigDecimalHelper.format(coupon.getAmount()).intValue();
        // intValue keeps only the integer part, so an amount of 9.90 is shown as 9.
        holder.tvAmount.setText(String.valueOf(amount));

        // 优惠使用条件
        int startFee = BigDecimalHelper.format(coupon.getStartFee()).intValue();
        // The string resource needs a placeholder that accepts an int; a start fee of 100 fills it
        // with 100.
        holder.tvUseCondition.setText(String.format(ResHelper.getString(context, "xt_string_full_use"), startFee));

        //优惠券名称
        holder.tvCouponName.setText(coupon.getName());
        //优惠券使用范围
        holder.tvCouponRange.setText(String.format("%s%s", ResHelper.getString(context, "xt_string_use_range"), coupon.getRange()));
        //优惠券使用时间
        holder.tvCouponValidity.setText(String.format("%s%s", ResHelper.getString(context, "xt_string_valid_period"), coupon.getEndTime()));
        // UNUSED marks both containers selected, draws the amount and condition in orange and the
        // rest in white, and hides the watermark. USED and EXPIRED clear the selection, grey out
        // all text and show a watermark; they differ only in which drawable it uses. Each branch
        // sets the same properties, so a recycled row never keeps the previous row's styling.
        switch (ticketType) {
            case UNUSED:
                holder.leftContainer.setSelected(true);
                holder.tvSymbol.setTextColor(Color.parseColor("#FFF67940"));
                holder.tvAmount.setTextColor(Color.parseColor("#FFF67940"));
                holder.rightContainer.setSelected(true);
                holder.tvUseCondition.setTextColor(Color.parseColor("#FFF67940"));
                holder.tvCouponName.setTextColor(Color.WHITE);
                holder.tvCouponRange.setTextColor(Color.WHITE);
                holder.tvCouponValidity.setTextColor(Color.WHITE);
                holder.statusView.setVisibility(View.GONE);
                break;
            case USED:
                holder.leftContainer.setSelected(false);
                holder.tvSymbol.setTextColor(Color.parseColor("#DEDEDE"));
                holder.tvAmount.setTextColor(Color.parseColor("#DEDEDE"));
                holder.rightContainer.setSelected(false);
                holder.tvUseCondition.setTextColor(Color.parseColor("#DEDEDE"));
                holder.tvCouponName.setTextColor(Color.parseColor("#DEDEDE"));
                holder.tvCouponRange.setTextColor(Color.parseColor("#DEDEDE"));
                holder.tvCouponValidity.setTextColor(Color.parseColor("#DEDEDE"));
                holder.statusView.setVisibility(View.VISIBLE);
                holder.statusView.setImageResource(ResHelper.getDrawable(context, "xt_watermark_use"));
                break;
            case EXPIRED:
                holder.leftContainer.setSelected(false);
                holder.tvSymbol.setTextColor(Color.parseColor("#DEDEDE"));
                holder.tvAmount.setTextColor(Color.parseColor("#DEDEDE"));
                holder.rightContainer.setSelected(false);
                holder.tvUseCondition.setTextColor(Color.parseColor("#DEDEDE"));
                holder.tvCouponName.setTextColor(Color.parseColor("#DEDEDE"));
                holder.tvCouponRange.setTextColor(Color.parseColor("#DEDEDE"));
                holder.tvCouponValidity.setTextColor(Color.parseColor("#DEDEDE"));
                holder.statusView.setVisibility(View.VISIBLE);
                holder.statusView.setImageResource(ResHelper.getDrawable(context, "xt_watermark_expired"));
                break;
        }
        return convertView;
    }

    /**
     * Shortcut that always replaces the current contents.
     */
    public void setDataChanged(List<CouponList> result) {
        setDataChanged(result, true);
    }

    /**
     * When isClear is true the old rows are dropped before adding; when false the new page is
     * appended. result must be non-null because addAll is called on it.
     */
    public void setDataChanged(List<CouponList> result, boolean isClear) {
        if (isClear) {
            currentList.clear();
        }
        currentList.addAll(result);
        notifyDataSetChanged();
    }

    /**
     * Notifies the list so rows already on screen are rebound with the new styling.
     */
    public void setType(TicketType type) {
        this.ticketType = type;
        notifyDataSetChanged();
    }

    /**
     * Holds a row's child views so getView can skip the lookups on reuse. It is filled once for
     * each inflated row.
     */
    public static class ViewHolder {
        private RelativeLayout leftContainer;
        private TextView tvSymbol;
        private TextView tvAmount;
        private LinearLayout rightContainer;
        private TextView tvUseCondition;
        private TextView tvCouponName;
        private TextView tvCouponRange;
        private TextView tvCouponValidity;
        private ImageView statusView;
    }
}
