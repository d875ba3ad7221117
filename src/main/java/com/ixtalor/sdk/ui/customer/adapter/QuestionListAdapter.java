/*
 * Backs a ListView of question entries, each row showing a title and a description from one
 * QuestionList item. Rows are inflated once by resource name and reused through a ViewHolder kept
 * in the view tag. The list contents change only through setDataChanged, which either replaces or
 * appends and then tells the view to redraw.
 */
package com.ixtalor.sdk.ui.customer.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtalor.core.util.ResHelper;
import com.ixtalor.sdk.data.model.QuestionList;

import java.util.ArrayList;
import java.util.List;

public class QuestionListAdapter extends BaseAdapter {

    private final List<QuestionList> currentList = new ArrayList<>();

    @Override
    public int getCount() {
        return currentList.size();
    }

    @Override
    public QuestionList getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id names a row slot rather than a particular question and
        // changes when the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        QuestionList item = getItem(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            // The layout is looked up by name at run time instead of through a generated constant,
            // and it is inflated without a parent.
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(ResHelper.getLayout(parent.getContext(),
                            "xt_item_question_list"), null);
            viewHolder = new ViewHolder();
            viewHolder.itemLayout = ResHelper.findViewById(convertView, "xt_root_layout");
            viewHolder.tvTitle = ResHelper.findViewById(convertView, "xt_question_list_item_title");
            viewHolder.tvContent = ResHelper.findViewById(convertView, "xt_question_list_item_content");
            convertView.setTag(viewHolder);
        } else {
            // Recycled rows carry the holder set when they were first inflated, so the lookups by
            // name run once per row view rather than once per bind.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.tvTitle.setText(item.getTitle());
        viewHolder.tvContent.setText(item.getDescription());
        return convertView;
    }

    public void setDataChanged(List<QuestionList> data) {
        setDataChanged(data, true);
    }

    /**
     * With isRefresh false the new items are appended, so 10 shown plus 10 more gives 20; with
     * true the list is replaced. data must not be null, because addAll throws on null.
     */
    public void setDataChanged(List<QuestionList> data, boolean isRefresh) {
        if (isRefresh) {
            currentList.clear();
        }
        currentList.addAll(data);
        notifyDataSetChanged();
    }

    public static class ViewHolder {
        public LinearLayout itemLayout;
        public TextView tvTitle;
        public TextView tvContent;
    }
}
