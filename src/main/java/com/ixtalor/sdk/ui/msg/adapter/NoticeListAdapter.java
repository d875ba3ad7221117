/*
 * Backs the notice ListView in NoticeListFragment, with each row showing a title, description,
 * creation time and a read or unread badge. Row views are reused through a ViewHolder kept as the
 * view's tag. The fragment calls setDataChanged to replace or append rows after each page load,
 * and setMsgReadStatus when a row is tapped.
 */
package com.ixtalor.sdk.ui.msg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixtalor.core.util.ResHelper;
import com.ixtalor.sdk.data.model.NoticeList;

import java.util.ArrayList;
import java.util.List;

public class NoticeListAdapter extends BaseAdapter{
    /**
     * Read by getCount, getItem and getView, and changed only through setDataChanged and
     * setMsgReadStatus, which both call notifyDataSetChanged.
     */
    private final List<NoticeList> currentList = new ArrayList<>();

    @Override
    public int getCount() {
        return currentList.size();
    }

    @Override
    public NoticeList getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an id names a slot rather than a particular notice.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        NoticeList current = getItem(position);
        Context context = parent.getContext();
        ViewHolder viewHolder;
        // A new row is inflated and its four child views are looked up once; recycled rows get
        // them back from the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            int layoutRes = ResHelper.getLayout(context, "xt_item_notice_list");
            convertView = LayoutInflater.from(context).inflate(layoutRes, null);
            viewHolder.title = ResHelper.findViewById(convertView, "xt_notice_tv_title");
            viewHolder.desc = ResHelper.findViewById(convertView, "xt_notice_tv_desc");
            viewHolder.time = ResHelper.findViewById(convertView, "xt_notice_tv_time");
            viewHolder.status = ResHelper.findViewById(convertView, "xt_notice_tv_status");
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.title.setText(current.getTitle());
        viewHolder.desc.setText(current.getDescription());
        viewHolder.time.setText(current.getCreateTime());
        // Only isRead == 1 counts as read; any other value gets the unread style. Both branches
        // set colour, text and background, so a recycled view never keeps the previous row's look.
        if (current.getIsRead() == 1){
            viewHolder.title.setTextColor(ResHelper.getColor(context, "xt_color_zi_hui4"));
            viewHolder.status.setText("已读");
            viewHolder.status.setBackgroundResource(ResHelper.getDrawable(context, "xt_feedback_unreply"));
        }else {
            viewHolder.title.setTextColor(ResHelper.getColor(context, "xt_color_zi_black"));
            viewHolder.status.setText("未读");
            viewHolder.status.setBackgroundResource(ResHelper.getDrawable(context, "xt_feedback_reply"));
        }

        return convertView;
    }

    public void setDataChanged(List<NoticeList> result) {
        setDataChanged(result, true);
    }

    /**
     * clear true replaces the rows and false appends them. The fragment passes true for Default
     * and Refresh loads and false for LoadMore, and list must not be null because addAll is called
     * on it.
     */
    public void setDataChanged(List<NoticeList> list, boolean clear) {
        if (clear) {
            currentList.clear();
        }
        currentList.addAll(list);
        notifyDataSetChanged();
    }

    public static class ViewHolder {
        public TextView title;
        public TextView desc;
        public TextView time;
        public TextView status;
    }

    /**
     * Only the row whose index equals position is set to read. A position outside 0..size-1
     * changes no row but still redraws, and an empty list skips the redraw.
     */
    public void setMsgReadStatus(int position){
        if (!currentList.isEmpty()){
            for (int i = 0; i < currentList.size(); i++) {
                if (i == position){
                    currentList.get(i).setIsRead(1);
                }
            }
            notifyDataSetChanged();
        }

    }

}
