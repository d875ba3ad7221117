/*
 * Backs a ListView of gift rows, each showing the name, key, game icon, an end-time line and a
 * copy control. The copy control hands the row's key to TextHelper.plainText together with a
 * Runnable that shows a toast. Rows come from an internal list that setData replaces and addData
 * extends, and each call notifies the list view. The Context given at construction is used for
 * inflation and every resource lookup.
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
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.sdk.data.model.GiftBean;

import java.util.ArrayList;
import java.util.List;

public class MyGiftBeUsedAdapter extends BaseAdapter {

    /**
     * Final and created here, so it is never null and the null check in getCount never fires; it
     * changes only through setData and addData.
     */
    private final List<GiftBean> giftList = new ArrayList<>();
    private final LayoutInflater layoutInflater;
    private final Context mContext;

    public MyGiftBeUsedAdapter(Context context) {
        this.mContext = context;
        layoutInflater = LayoutInflater.from(mContext);
    }

    /**
     * 当前加载更多，将新获取的礼包集合添加到已有集合中
     *
     * @param data
     */
    public void addData(List<GiftBean> data) {
        giftList.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return giftList == null ? 0 : giftList.size();
    }

    @Override
    public GiftBean getItem(int position) {
        // position must lie in 0..getCount()-1, otherwise List.get throws
        // IndexOutOfBoundsException.
        return giftList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it does not stay with an item across setData or addData.
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        GiftBean giftBean = giftList.get(i);

        MyGiftHolder holder;
        // A row is inflated and its views looked up only when there is no recycled view; the
        // holder kept in the tag lets recycled rows skip the lookups.
        if (view == null) {
            holder = new MyGiftHolder();
            // Inflating with a null parent means the layout params of the row's root element are
            // not applied.
            view = layoutInflater.inflate(ResHelper.getLayout(mContext, "xt_adapter_my_gift_be_used")
                    , null);
            holder.ivGameIcon = view.findViewById(ResHelper.getId(mContext, "xt_iv_game_icon"));
            holder.tvGiftName = view.findViewById(ResHelper.getId(mContext, "xt_tv_gift_name"));
            holder.tvactivationCode = view.findViewById(ResHelper.getId(mContext, "xt_tv_activation_code"));
            holder.tvValidPeriod = view.findViewById(ResHelper.getId(mContext, "xt_tv_valid_period"));
            holder.tvCopy = view.findViewById(ResHelper.getId(mContext, "xt_tv_copy"));
            view.setTag(holder);
        } else {
            holder = (MyGiftHolder) view.getTag();
        }
        holder.tvGiftName.setText(giftBean.getName());
        holder.tvactivationCode.setText(giftBean.getKey());
        ImageManagerImpl.with().bind(holder.ivGameIcon, giftBean.getGame_icon(), ApplicationWrapper.getImageDefaultOption());
        // The end time is appended straight after the resource string with no separator.
        holder.tvValidPeriod.setText(String.format("%s%s",ResHelper.getString(mContext,"xt_string_valid_period"),giftBean.getEndtime()));
        // The listener is reattached on every bind and captures this position's giftBean, so a
        // recycled row copies the key it currently shows and not the one it showed before.
        holder.tvCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextHelper.plainText(giftBean.getKey(), new Runnable() {
                    @Override
                    public void run() {
                        ToastHelper.show("成功复制礼包码");
                    }
                });
            }
        });
        return view;
    }

    public void setData(List<GiftBean> data) {
        // Cleared first, so after this call the list holds exactly the given items in order.
        giftList.clear();
        giftList.addAll(data);
        notifyDataSetChanged();
    }

    public static class MyGiftHolder {
        public ImageView ivGameIcon;
        public TextView tvGiftName;
        public TextView tvactivationCode;
        public TextView tvValidPeriod;
        public TextView tvCopy;
    }
}
