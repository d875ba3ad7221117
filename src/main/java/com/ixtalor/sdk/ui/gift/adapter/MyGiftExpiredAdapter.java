/*
 * Backs a ListView of gift rows that show the name, key, game icon and an end-time line, with no
 * click handling. Rows come from an internal list that setData replaces and addData extends, and
 * both calls notify the list view. It takes no constructor arguments because getView reads the
 * Context from the parent ViewGroup.
 */
package com.ixtalor.sdk.ui.gift.adapter;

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
import com.ixtalor.sdk.data.model.GiftBean;

import java.util.ArrayList;
import java.util.List;

public class MyGiftExpiredAdapter extends BaseAdapter {

    /**
     * Final and created here, so it is never null; getCount therefore always returns its size.
     */
    private final List<GiftBean> giftList = new ArrayList<>();

    /**
     * 当前加载更多，将新获取的礼包集合添加到已有集合中
     * @param data
     */
    public void addData(List<GiftBean> data){
        giftList.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return giftList == null ? 0 : giftList.size();
    }

    @Override
    public GiftBean getItem(int position) {
        return giftList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so it does not follow an item when the list is replaced or
        // extended.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        GiftBean giftBean = giftList.get(position);
        // Taken from the parent on each call and used for inflation and string lookup, so the
        // adapter holds no Context of its own.
        Context context = parent.getContext();

        ViewHolder holder = null;
        // Only fresh rows are inflated and have their views looked up; recycled rows reuse the
        // holder stored in their tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(ResHelper.getLayout(context, "xt_adapter_my_gift_expired")
                            , null);
            holder = new ViewHolder();
            // Child views are found by resource name string through ResHelper rather than by
            // generated id.
            holder.ivGameIcon = ResHelper.findViewById(convertView, "xt_iv_game_icon");
            holder.tvGiftName = ResHelper.findViewById(convertView, "xt_tv_gift_name");
            holder.tvactivationCode = ResHelper.findViewById(convertView, "xt_tv_activation_code");
            holder.tvValidPeriod = ResHelper.findViewById(convertView, "xt_tv_valid_period");
            holder.tvCopy = ResHelper.findViewById(convertView, "xt_tv_copy");
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tvGiftName.setText(giftBean.getName());
        holder.tvactivationCode.setText(giftBean.getKey());
        ImageManagerImpl.with().bind(holder.ivGameIcon,giftBean.getGame_icon(), ApplicationWrapper.getImageDefaultOption());
        // The end time follows the resource string directly, with no separator added.
        holder.tvValidPeriod.setText(String.format("%s%s",ResHelper.getString(context,"xt_string_valid_period"),giftBean.getEndtime()));
        return convertView;
    }

    public void setData(List<GiftBean> data) {
        // Clear then addAll leaves exactly the given items, in order, before the list view is
        // notified.
        giftList.clear();
        giftList.addAll(data);
        notifyDataSetChanged();
    }

    public static class ViewHolder {
        public ImageView ivGameIcon;
        public TextView tvGiftName;
        public TextView tvactivationCode;
        public TextView tvValidPeriod;
        public TextView tvCopy;
    }
}
