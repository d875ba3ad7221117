/*
 * Backs a ListView with FeedBackList rows, each showing the message text, its creation time and a
 * replied or not-replied badge. Row views are reused through a ViewHolder kept as the view's tag.
 * setDataChanged replaces or extends the list, and setMsgReadStatus calls setIs_read(1) on one row
 * before a redraw.
 */
package com.ixtalor.sdk.ui.msg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixtalor.core.util.ResHelper;
import com.ixtalor.sdk.data.model.FeedBackList;

import java.util.ArrayList;
import java.util.List;

public class FeedBackListAdapter extends BaseAdapter{
    /**
     * Read by getCount, getItem and getView, and changed only through setDataChanged and
     * setMsgReadStatus, which both call notifyDataSetChanged.
     */
    private final List<FeedBackList> currentList = new ArrayList<>();

    @Override
    public int getCount() {
        return currentList.size();
    }

    @Override
    public FeedBackList getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an id names a slot rather than a particular item.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        FeedBackList current = currentList.get(position);

        ViewHolder viewHolder;
        // A new row is inflated and its three child views are looked up once; recycled rows get
        // them back from the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            int layoutRes = ResHelper.getLayout(context, "xt_item_feedback_list");
            convertView = LayoutInflater.from(context).inflate(layoutRes, null);

            viewHolder.message = ResHelper.findViewById(convertView, "xt_feedback_tv_message");
            viewHolder.status = ResHelper.findViewById(convertView, "xt_feedback_tv_status");
            viewHolder.time = ResHelper.findViewById(convertView, "xt_feedback_tv_time");
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.message.setText(current.getMessage());
        viewHolder.time.setText(current.getCreatetime());
        // Only status == 1 gets the replied style with grey message text; any other value gets the
        // not-replied style. Each branch sets colour, text and background, so a recycled row never
        // carries over the previous row's look.
        if (current.getStatus() == 1){
            viewHolder.message.setTextColor(ResHelper.getColor(context, "xt_color_zi_hui4"));
            viewHolder.status.setText("已回复");
            viewHolder.status.setBackgroundResource(ResHelper.getDrawable(context, "xt_feedback_reply"));
        }else {
            viewHolder.message.setTextColor(ResHelper.getColor(context, "xt_color_zi_black"));
            viewHolder.status.setText("未回复");
            viewHolder.status.setBackgroundResource(ResHelper.getDrawable(context, "xt_feedback_unreply"));
        }

        return convertView;
    }

    public void setDataChanged(List<FeedBackList> result) {
        setDataChanged(result, true);
    }

    /**
     * clear true replaces the rows and false appends them. Example: with 5 rows, appending 3 gives
     * 8, while replacing with 3 gives 3.
     */
    public void setDataChanged(List<FeedBackList> list, boolean clear) {
        if (clear) {
            currentList.clear();
        }
        currentList.addAll(list);
        notifyDataSetChanged();
    }

    public static class ViewHolder {
        public TextView message;
        public TextView status;
        public TextView time;
    }

    /**
     * Only the index equal to position is updated. An out-of-range position changes no row but
     * still redraws, and an empty list skips the redraw.
     */
    public void setMsgReadStatus(int position){
        if (!currentList.isEmpty()){
            for (int i = 0; i < currentList.size(); i++) {
                if (i == position){
                    currentList.get(i).setIs_read(1);
                }
            }
            notifyDataSetChanged();
        }
    }
}
