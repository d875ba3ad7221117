/*
 * Supplies a fixed list of three wallet record filters, each a pair of a display label and a key,
 * and renders only the label in a row inflated from a layout looked up by name. Callers get the
 * key back through getItem.
 */
package com.ixtalor.sdk.ui.wallet.adapter;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixtalor.core.util.ResHelper;

import java.util.ArrayList;
import java.util.List;

public class WalletRecordTypeAdapter extends BaseAdapter {

    private final List<Pair<String, String>> currentList = new ArrayList<>();

    {
        // The instance initializer fills the list at construction and nothing else in the class
        // changes it, so getCount is always 3 and positions 0, 1 and 2 keep this order.
        currentList.add(Pair.create("全部", "all"));
        currentList.add(Pair.create("收入", "income"));
        currentList.add(Pair.create("支出", "expenditure"));
    }

    @Override
    public int getCount() {
        return currentList.size();
    }

    @Override
    public Pair<String, String> getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(ResHelper.getLayout(parent.getContext(), "xt_item_wallet_record_type"), null);
            holder = new ViewHolder();
            holder.typeName = ResHelper.findViewById(view, "xt_tv_wallet_type");
            view.setTag(holder);
        }else {
            holder = (ViewHolder) view.getTag();
        }

        Pair<String, String> item = getItem(position);
        // Only the first value of the pair is shown; the second stays available to callers of
        // getItem.
        holder.typeName.setText(item.first);
        return view;
    }

    public static class ViewHolder{
        private TextView typeName;
    }
}
