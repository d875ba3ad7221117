/*
 * Renders welfare entries in a grid, with each cell inflated from a layout looked up by name and
 * showing the entry's image and title. WelfareFragment hands it a parsed list through
 * setDataChanged, which replaces the current contents and triggers a redraw. getView then binds
 * each cell from that list.
 */
package com.ixtalor.sdk.ui.welfare.adapter;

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
import com.ixtalor.sdk.data.model.WelfareList;

import java.util.ArrayList;
import java.util.List;

public class WelfareListAdapter extends BaseAdapter {

    private final List<WelfareList> currentList = new ArrayList<>();

    @Override
    public int getCount() {
        return currentList.size();
    }

    @Override
    public WelfareList getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        WelfareList item = getItem(position);
        Context context = parent.getContext();
        // Only a fresh row is inflated and searched for its views; recycled rows take the holder
        // from their tag.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(ResHelper.getLayout(context, "xt_item_welfare_list"), null);
            holder = new ViewHolder();
            holder.welfareIcon = ResHelper.findViewById(view, "xt_iv_icon");
            holder.welfareTitle = ResHelper.findViewById(view, "xt_tv_title");
            view.setTag(holder);
        }else {
            holder = (ViewHolder) view.getTag();
        }
        // Image and title are bound on every call, new or recycled, since a recycled cell still
        // holds the entry it showed before. The default image option from ApplicationWrapper goes
        // with each bind.
        ImageManagerImpl.with().bind(holder.welfareIcon, item.getImage(), ApplicationWrapper.getImageDefaultOption());
        holder.welfareTitle.setText(item.getTitle());
        return view;
    }

    public void setDataChanged(List<WelfareList> data) {
        // There is no append mode, so a list of 6 arriving after a list of 4 leaves 6 items. data
        // must not be null, since ArrayList.addAll throws on null.
        if (!currentList.isEmpty()) {
            currentList.clear();
        }
        currentList.addAll(data);
        notifyDataSetChanged();
    }

    public static class ViewHolder {
        private ImageView welfareIcon;
        private TextView welfareTitle;
    }

}
