/*
 * Backs a list of game trade listings with an in-memory list, one row per entry. Each row shows
 * the game name, server, synopsis, cumulative spend, price and icon. Rows are inflated from a
 * layout resolved by name, and their views are cached in a ViewHolder kept in the row's tag so
 * recycled rows skip the lookups. setDataChanged either replaces or appends entries, then tells
 * the list to redraw.
 */
package com.ixtalor.sdk.ui.game.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtalor.core.image.ImageManagerImpl;
import com.ixtalor.core.provider.ApplicationWrapper;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.sdk.data.model.GameTradeList;

import java.util.ArrayList;
import java.util.List;

public class GameTradeListAdapter extends BaseAdapter {
    /**
     * Rows in display order. Only setDataChanged changes this list, and getView reads it by
     * position.
     */
    private final List<GameTradeList> currentList = new ArrayList<>();

    @Override
    public int getCount() {
        return currentList.size();
    }

    @Override
    public GameTradeList getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across changes to the data.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        GameTradeList itemData = getItem(position);
        ViewHolder holder;
        // A row is inflated only when there is no recycled view to reuse. The holder goes in the
        // tag so the next reuse can skip the findViewById calls.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(ResHelper.getLayout(context, "xt_item_game_trade_list"), null);
            holder = new ViewHolder();
            holder.ivGameIcon = ResHelper.findViewById(convertView, "xt_iv_game_icon");
            holder.ivTag = ResHelper.findViewById(convertView, "xt_iv_tag");
            holder.tvGameName = ResHelper.findViewById(convertView, "xt_tv_game_name");
            holder.tvServer = ResHelper.findViewById(convertView, "xt_tv_server");
            holder.tvSynopsis = ResHelper.findViewById(convertView, "xt_tv_synopsis");
            holder.tvCumulativeConsumption = ResHelper.findViewById(convertView, "xt_tv_cumulative_consumption");
            holder.tvPrice = ResHelper.findViewById(convertView, "xt_tv_price");

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Every field is set on every call, including for recycled rows, so no value from an
        // earlier item is left behind.
        holder.tvGameName.setText(itemData.getGameName());
        // For example, server "S1" shows as "区服:S1". A null value becomes the text "null" through
        // %s.
        holder.tvServer.setText(String.format("区服:%s", itemData.getGameServer()));
        holder.tvSynopsis.setText(String.format("简述:%s", itemData.getFeatures()));
        // For example, a pay amount of "100" shows as "￥100".
        holder.tvCumulativeConsumption.setText(String.format("￥%s", itemData.getPayAmount()));
        holder.tvPrice.setText(itemData.getPrice());
        // The icon is bound again each time, so a recycled row loads the current item's image
        // rather than keeping the old one.
        ImageManagerImpl.with().bind(holder.ivGameIcon, itemData.getIcon(), ApplicationWrapper.getImageDefaultOption());
        return convertView;
    }

    public void setDataChanged(List<GameTradeList> data) {
        setDataChanged(data, true);
    }

    /**
     * With isClear true the list is replaced, and with false the entries are appended. For
     * example, 10 rows plus 5 with isClear false gives 15 rows. data must not be null, because
     * addAll would throw.
     */
    public void setDataChanged(List<GameTradeList> data, boolean isClear) {
        if (isClear) {
            currentList.clear();
        }
        this.currentList.addAll(data);
        notifyDataSetChanged();
    }

    public static class ViewHolder {
        public ImageView ivGameIcon;
        public ImageView ivTag;
        public TextView tvGameName;
        public TextView tvServer;
        public TextView tvSynopsis;
        public TextView tvCumulativeConsumption;
        public TextView tvPrice;
    }
}
