/*
 * Supplies order rows to a ListView from a list it owns, which setDataChanged fills. Each row's
 * views are found once and cached in a ViewHolder on the row's tag. getView then rebinds every
 * field on each call: the order number, the create time with its last three characters dropped,
 * the goods name, the status text and colors, and the amount with a minus sign. Tapping the order
 * number hands it to TextHelper.plainText, with a success toast as the follow-up.
 */
package com.ixtalor.sdk.ui.order.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixtalor.core.util.ResHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.sdk.data.model.OrderList;

import java.util.ArrayList;
import java.util.List;

public class OrderListAdapter extends BaseAdapter {


    /**
     * The adapter's own list; setDataChanged copies the element references into it, so the
     * caller's list object is not kept.
     */
    private final List<OrderList> currentList = new ArrayList<>();

    /**
     * With isClear true the contents are replaced, otherwise the new items are appended after the
     * existing ones. result must not be null, and an empty result with isClear true leaves the
     * adapter empty.
     */
    public void setDataChanged(List<OrderList> result, boolean isClear) {
        if (isClear) this.currentList.clear();
        this.currentList.addAll(result);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return currentList.size();
    }

    @Override
    public OrderList getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they do not follow an order when the list is reloaded or
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final OrderList item = getItem(position);
        final Context context = parent.getContext();
        ViewHolder holder;
        // A new row is inflated and its views looked up only once; recycled rows get the cached
        // holder back from their tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    ResHelper.getLayout(context, "xt_item_order_list"), null);
            holder.orderId = ResHelper.findViewById(convertView, "xt_tv_spend_order_id");
            holder.orderCreateTime = ResHelper.findViewById(convertView, "xt_tv_spend_order_create_time");
            holder.orderCommName = ResHelper.findViewById(convertView, "xt_tv_spend_order_comm_name");
            holder.orderStates = ResHelper.findViewById(convertView, "xt_tv_spend_order_status");
            holder.orderAmount = ResHelper.findViewById(convertView, "xt_tv_spend_order_amount");
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.orderId.setText(String.format("订单号：%s", item.getOrderNumber()));
        // Assumes the create time has at least three characters; for example "12:34:56" is shown
        // as "12:34".
        holder.orderCreateTime.setText(item.getCreateTime().substring(0, item.getCreateTime().length() - 3));
        holder.orderCommName.setText(String.format("购买游戏内%s商品", item.getOrderGoodsName()));

        // Status 3 and any other value fall to the default case, which clears the status text.
        switch (item.getStatus()) {
            // Each branch sets both colors, because a recycled row would otherwise keep the colors
            // of the order it last showed.
            case 0:
                holder.orderStates.setText("待支付");
                holder.orderStates.setTextColor(ResHelper.getColor(context, "xt_color_accent"));
                holder.orderAmount.setTextColor(ResHelper.getColor(context, "xt_color_accent"));
                break;
            case 1:
                holder.orderStates.setText("交易成功");
                holder.orderStates.setTextColor(ResHelper.getColor(context, "xt_color_zi_hui2"));
                holder.orderAmount.setTextColor(ResHelper.getColor(context, "xt_color_zi_hui"));
                break;
            case 2:
                holder.orderStates.setText("交易失败");
                holder.orderStates.setTextColor(ResHelper.getColor(context, "xt_color_accent"));
                holder.orderAmount.setTextColor(ResHelper.getColor(context, "xt_color_accent"));
                break;
            case 4:
                holder.orderStates.setText("交易关闭");
                holder.orderStates.setTextColor(ResHelper.getColor(context, "xt_color_zi_hui2"));
                holder.orderAmount.setTextColor(ResHelper.getColor(context, "xt_color_zi_hui"));
                break;
            default:
                holder.orderStates.setText("");
                holder.orderStates.setTextColor(ResHelper.getColor(context, "xt_color_zi_hui2"));
                holder.orderAmount.setTextColor(ResHelper.getColor(context, "xt_color_zi_hui"));
                break;
        }
        holder.orderAmount.setText(String.format("-%s", item.getOrderAmount()));
        // The listener is replaced on each bind, so a recycled row copies the number of the order
        // it currently shows.
        holder.orderId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextHelper.plainText(item.getOrderNumber(), new Runnable() {
                    @Override
                    public void run() {
                        ToastHelper.show("复制成功");
                    }
                });
            }
        });
        return convertView;
    }

    /**
     * Holds the five text views found when a row is first inflated.
     */
    public static class ViewHolder {
        public TextView orderId;
        public TextView orderCreateTime;
        public TextView orderCommName;
        public TextView orderStates;
        public TextView orderAmount;
    }
}
