/*
 * Adapter for discount coupons. getView fills each row with the amount, spending threshold, name,
 * range and end time, plus an activity-time line when there is a time limit. It also styles a
 * status button from the coupon's received flag. A tap on that button passes the row position and
 * coupon to the registered callback. The caller can then mark the coupon claimed through
 * setDiscountReceiveStatus with that position, which updates the item and redraws. setDataChanged
 * either replaces or appends rows.
 */
package com.ixtalor.sdk.ui.game.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.sdk.data.model.GameDiscountList;

import java.util.ArrayList;
import java.util.List;

public class GameDiscountListAdapter extends BaseAdapter {
    private final List<GameDiscountList> currentList = new ArrayList<>();
    /**
     * Receives the adapter position with the coupon, so the caller can pass that same position
     * back to setDiscountReceiveStatus.
     */
    private Callback.Callable<Pair<Integer, GameDiscountList>> callback;

    @Override
    public int getCount() {
        return currentList.size();
    }

    @Override
    public GameDiscountList getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        final GameDiscountList gameDiscountList = getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(ResHelper.getLayout(context, "xt_item_game_discount"), null);
            holder.tvDiscountDenomination = ResHelper.findViewById(convertView, "xt_tv_discount_denomination"); //优惠券面值
            holder.tvUseCondition = ResHelper.findViewById(convertView, "xt_tv_use_condition"); //使用条件
            holder.tvStatus = ResHelper.findViewById(convertView, "xt_tv_status"); //优惠券的状态
            holder.tvDiscountName = ResHelper.findViewById(convertView, "xt_tv_discount_name"); //优惠券名称
            holder.tvDiscountRange = ResHelper.findViewById(convertView, "xt_tv_discount_range"); //优惠券使用范围
            holder.activityTime = ResHelper.findViewById(convertView, "xt_tv_activity_time"); //活动时间
            holder.activityTimeLine = ResHelper.findViewById(convertView, "xt_tv_activity_time_line"); //活动制定时间的横线
            holder.tvDiscountValidityPeriod = ResHelper.findViewById(convertView, "xt_tv_discount_validity_period"); //优惠券有效期
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The amount is shown as a whole number through intValue(), so any fractional part is not
        // displayed.
        int amount = BigDecimalHelper.format(gameDiscountList.getAmount()).intValue();
        holder.tvDiscountDenomination.setText(String.valueOf(amount));
        // A received flag of 0 means not yet claimed (white text on orange fill); any other value
        // gets the claimed style. Both branches set colour, background and text, because a
        // recycled view may still carry the other style.
        if (gameDiscountList.getIsReceive() == 0) {
            holder.tvStatus.setTextColor(Color.WHITE);
            holder.tvStatus.setBackgroundResource(ResHelper.getDrawable(context, "xt_btn_rectangle_orange_shape"));
            holder.tvStatus.setText(ResHelper.getString(context, "xt_string_receive_now"));
        } else {
            holder.tvStatus.setTextColor(ResHelper.getColor(context, "xt_color_accent"));
            holder.tvStatus.setBackgroundResource(ResHelper.getDrawable(context, "xt_btn_rectangle_orange_ring_shape"));
            holder.tvStatus.setText(ResHelper.getString(context, "xt_string_received"));
        }
        int threshold = BigDecimalHelper.format(gameDiscountList.getThreshold()).intValue();
        // The integer threshold is formatted into the xt_string_full_use resource string.
        holder.tvUseCondition.setText(String.format(ResHelper.getString(context, "xt_string_full_use"), threshold));
        holder.tvDiscountName.setText(gameDiscountList.getName());
        holder.tvDiscountRange.setText(String.format("%s%s", ResHelper.getString(context, "xt_string_use_range"), gameDiscountList.getRange()));
        holder.tvDiscountValidityPeriod.setText(String.format("%s%s", ResHelper.getString(context, "xt_string_valid_period"), gameDiscountList.getEndTime()));
        // The activity time row and its divider are shown only when there is a time limit.
        boolean hasTimeLimit = TextHelper.isNotEmpty(gameDiscountList.getTimeLimit());
        holder.activityTime.setVisibility(hasTimeLimit ? View.VISIBLE : View.GONE);
        holder.activityTimeLine.setVisibility(hasTimeLimit ? View.VISIBLE : View.GONE);
        // The text is set whatever the visibility; when the row is GONE it simply is not
        // displayed.
        holder.activityTime.setText(String.format("活动时间:%s", gameDiscountList.getTimeLimit()));
        // Captures this bind's position and coupon; the listener is replaced on every bind, so
        // recycled views report their current row.
        holder.tvStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.call(Pair.create(position, gameDiscountList));
                }
            }
        });
        return convertView;
    }

    /**
     * The single-argument form always replaces the current rows.
     */
    public void setDataChanged(List<GameDiscountList> list) {
        setDataChanged(list, true);
    }

    public void setDataChanged(List<GameDiscountList> list, boolean isClear) {
        if (isClear) {
            currentList.clear();
        }
        currentList.addAll(list);
        notifyDataSetChanged();
    }

    public void setOnReceiveDiscountCallback(Callback.Callable<Pair<Integer, GameDiscountList>> callback) {
        this.callback = callback;
    }

    /**
     * Returns early on an empty list or a position greater than the size. Otherwise only the index
     * equal to position is marked received. For example, with 3 coupons, position 3 passes the
     * guard, matches no index, and only triggers a redraw.
     */
    public void setDiscountReceiveStatus(int position) {
        if (currentList.isEmpty() || currentList.size() < position) {
            return;
        }
        for (int i = 0; i < currentList.size(); i++) {
            if (i == position) {
                currentList.get(i).setIsReceive(1);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Caches a coupon row's child views so getView skips the lookups when a view is recycled.
     */
    public static class ViewHolder {
        public TextView tvDiscountDenomination;
        public TextView tvUseCondition;
        public TextView tvStatus;
        public TextView tvDiscountName;
        public TextView tvDiscountRange;
        public TextView activityTime;
        public View activityTimeLine;
        public TextView tvDiscountValidityPeriod;
    }
}
