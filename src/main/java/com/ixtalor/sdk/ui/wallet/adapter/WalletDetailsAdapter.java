/*
 * Backs a list of wallet records, where each row is inflated from a layout looked up by name and
 * shows a record's title, amount, type and creation time. Callers push data through
 * setDataChanged, which either replaces or extends the adapter's own list and then makes the
 * attached list view redraw. After that, getCount, getItem and getView read from that list.
 */
package com.ixtalor.sdk.ui.wallet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixtalor.core.util.ResHelper;
import com.ixtalor.sdk.data.model.WalletRecordList;

import java.util.ArrayList;
import java.util.List;

public class WalletDetailsAdapter extends BaseAdapter {

    /**
     * Owned by the adapter: setDataChanged copies the caller's elements in, so the caller's list
     * object itself is never held here.
     */
    private final List<WalletRecordList> currentList = new ArrayList<>();

    @Override
    public int getCount() {
        return currentList.size();
    }

    @Override
    public WalletRecordList getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        ViewHolder holder;
        WalletRecordList item = getItem(position);

        // A null convertView means there is no recycled row, so one is inflated and its four text
        // views are looked up once and kept in the tag. Recycled rows reuse that holder instead.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(ResHelper.getLayout(context, "xt_item_wallet_record"), null);
            holder.tvType = ResHelper.findViewById(convertView, "xt_tv_type");
            holder.tvAmount = ResHelper.findViewById(convertView, "xt_tv_amount");
            holder.tvMode = ResHelper.findViewById(convertView, "xt_tv_mode");
            holder.tvTime = ResHelper.findViewById(convertView, "xt_tv_time");
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Text is set on every call, for new and recycled rows alike, because a recycled row still
        // shows the record it displayed before.
        holder.tvType.setText(item.getTitle());
        holder.tvAmount.setText(item.getAmount());
        holder.tvMode.setText(item.getType());
        holder.tvTime.setText(item.getCreateTime());

        return convertView;
    }

    public static class ViewHolder {
        public TextView tvAmount;
        public TextView tvMode;
        public TextView tvTime;
        public TextView tvType;
    }

    /**
     * 数据改变时调用
     *
     * @param data      钱包记录数据源
     * @param isRefresh 为 true 时先清空已有数据
     */
    public void setDataChanged(List<WalletRecordList> data, boolean isRefresh) {
        // For example, with 10 records loaded, appending a page of 5 gives 15 rows, while
        // refreshing with the same 5 leaves 5.
        if (isRefresh) {
            currentList.clear();
        }
        currentList.addAll(data);
        notifyDataSetChanged();
    }
}
