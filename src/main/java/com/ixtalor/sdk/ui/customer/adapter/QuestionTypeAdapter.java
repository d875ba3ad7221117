/*
 * Backs a ListView of question categories, each row showing a type name and an icon taken from the
 * item's icon value. Rows are inflated once by resource name and reused through a ViewHolder kept
 * in the view tag. setDataChanged always replaces the whole list before notifying the view.
 */
package com.ixtalor.sdk.ui.customer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtalor.core.image.ImageManagerImpl;
import com.ixtalor.core.provider.ApplicationWrapper;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.sdk.data.model.QuestionTypeList;

import java.util.ArrayList;
import java.util.List;

public class QuestionTypeAdapter extends BaseAdapter {

    private final List<QuestionTypeList> currentList = new ArrayList<>();

    @Override
    public int getCount() {
        return currentList.size();
    }

    @Override
    public QuestionTypeList getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row index, so it does not follow a particular category once the list is
        // replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        QuestionTypeList item = getItem(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context)
                    .inflate(ResHelper.getLayout(context, "xt_item_question_type"), null);
            viewHolder.itemLayout = ResHelper.findViewById(convertView, "xt_question_item_rl");
            viewHolder.ivIcon = ResHelper.findViewById(convertView, "xt_question_item_icon");
            viewHolder.tvName = ResHelper.findViewById(convertView, "xt_question_item_name");
            convertView.setTag(viewHolder);
        } else {
            // A recycled row reuses the holder stored when it was inflated, so views are only
            // looked up by name for new rows.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.tvName.setText(item.getTypename());
        // Binding runs on every call, recycled rows included, so a reused view is given the icon
        // of its new item instead of keeping the old one. The default image options come from the
        // application wrapper.
        ImageManagerImpl.with().bind(viewHolder.ivIcon, item.getIcon(),
                ApplicationWrapper.getImageDefaultOption());
        return convertView;
    }

    public void setDataChanged(List<QuestionTypeList> data) {
        // The emptiness check only skips a clear that would do nothing, so the result is a full
        // replacement either way. A null data list throws in addAll.
        if (!currentList.isEmpty()) {
            currentList.clear();
        }
        currentList.addAll(data);
        notifyDataSetChanged();
    }

    public static class ViewHolder {
        public RelativeLayout itemLayout;
        public ImageView ivIcon;
        public TextView tvName;
    }
}
