/*
 * Adapter for a list of game activities. Each row shows a title and, for bt type 2 or 3, a rebate
 * button whose label and colour depend on the pid type. Rows are inflated once and reused through
 * a ViewHolder kept in the view's tag. Taps on the rebate button reach the callback given to
 * setOnRebateApplyCallback, but only for rows that are not auto-rebate. setData replaces the rows
 * and addData appends to them.
 */
package com.ixtalor.sdk.ui.game.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.sdk.data.model.GameActivityList;

import java.util.ArrayList;
import java.util.List;

public class GameActivityListAdapter extends BaseAdapter {
    /**
     * Owned by the adapter; elements are copied in by setData and addData, so later changes to a
     * caller's list are not seen until the next call.
     */
    private final List<GameActivityList> list = new ArrayList<>();
    private Callback.Callable<GameActivityList> onRebateApplyCallback;

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public GameActivityList getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final GameActivityList item = list.get(position);
        ViewHolder viewHolder;
        // Only a new row view is inflated and has its children looked up; a recycled view reuses
        // the holder stored in its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(ResHelper.getLayout(parent.getContext(), "xt_item_game_activity_list"), null);
            viewHolder = new ViewHolder();
            viewHolder.tvTitle = ResHelper.findViewById(convertView, "xt_tv_title");
            viewHolder.rebateView = ResHelper.findViewById(convertView, "xt_rebate_apply");
            viewHolder.rebateTextView = ResHelper.findViewById(convertView, "xt_rebate_apply_text");
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.tvTitle.setText(item.getTitle());

        boolean isHasRebate = false;
        // Only bt types 2 and 3 show the rebate button; any other value, such as 1, hides it.
        switch (item.getBtTypeId()) {
            case 2:
            case 3:
                isHasRebate = true;
                break;
        }
        // Pid type 1 marks an auto-rebate row: it gets the dark background and the "自动返利" label,
        // and its taps are ignored.
        final boolean isAutoRebate = item.getPidType() == 1;
        viewHolder.rebateView.setVisibility(isHasRebate ? View.VISIBLE : View.GONE);

        int accentColor = ResHelper.getColor(parent.getContext(), "xt_color_accent");
        int blackColor = ResHelper.getColor(parent.getContext(), "xt_color_zi_d1");
        viewHolder.rebateTextView.setBackgroundColor(isAutoRebate ? blackColor : accentColor);
        viewHolder.rebateTextView.setText(isAutoRebate ? "自动返利" : "申请返利");

        // A new listener is set on every bind, so a recycled view always reports its current item
        // rather than the one it showed before.
        ViewHelper.setSingleClick(viewHolder.rebateView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onRebateApplyCallback != null && !isAutoRebate) {
                    onRebateApplyCallback.call(item);
                }
            }
        });
        return convertView;
    }

    /**
     * Clears before adding, so the adapter holds exactly the given rows.
     */
    public void setData(List<GameActivityList> list) {
        this.list.clear();
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    public void addData(List<GameActivityList> list) {
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    public void setOnRebateApplyCallback(Callback.Callable<GameActivityList> callback) {
        this.onRebateApplyCallback = callback;
    }

    /**
     * Caches a row's child views so getView skips the lookups when a view is recycled.
     */
    public static class ViewHolder {
        private TextView tvTitle;
        private FrameLayout rebateView;
        private TextView rebateTextView;
    }
}
