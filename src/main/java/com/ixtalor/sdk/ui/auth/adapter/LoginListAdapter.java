/*
 * Shows saved login records as rows, each with an account label and a close button. Pressing close
 * deletes that record by id through AccountManager, drops it from the in-memory list and redraws.
 * setDataChanged swaps in a new set of records; null or empty input leaves the list empty.
 */
package com.ixtalor.sdk.ui.auth.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.LoginRecord;

import java.util.ArrayList;
import java.util.List;

public class LoginListAdapter extends BaseAdapter {

    /**
     * Records from setDataChanged are copied into this list, so later edits to the caller's list
     * do not show here. The close handler mutates only this list.
     */
    private final List<LoginRecord> currentList = new ArrayList<>();

    private Context context;
    private LayoutInflater inflater;

    public LoginListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return currentList.size();
    }

    @Override
    public LoginRecord getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are simply positions, so they shift when a row is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LogHelper.e("刷新登录记录");
        ViewHolder holder = null;
        // The record is captured for this binding, and the close handler uses it for the database
        // delete.
        final LoginRecord loginRecord = currentList.get(position);

        if (convertView == null) {
            holder = new ViewHolder();
            // 获取需要设置数据或扩展的视图
            convertView = inflater.inflate(ResHelper.getLayout(context, "xt_item_login_record"), null);
            // 获取item布局控件
            holder.closeView = ResHelper.findViewById(convertView, "iv_close");
            holder.accountTextView = ResHelper.findViewById(convertView, "tv_login_account");
            // 设置控件集到convertView
            convertView.setTag(holder);
        } else {
            // 取出holder
            holder = (ViewHolder) convertView.getTag();
        }
        // 设置数据
        holder.accountTextView.setText(loginRecord.getAccount());
        // The handler captures this binding's position and record; each rebind after
        // notifyDataSetChanged sets a fresh one.
        ViewHelper.setSingleClick(holder.closeView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountManager.with().deleteRecordsById(loginRecord.getId());

                // remove(int) removes by index. Example: with [A, B, C], closing B at position 1
                // leaves [A, C], and the redraw rebinds C at position 1.
                currentList.remove(position);

                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    public void setDataChanged(List<LoginRecord> loginRecords) {
        currentList.clear();
        // A null or empty argument leaves the list cleared, and the redraw still happens.
        if (loginRecords != null && !loginRecords.isEmpty()) currentList.addAll(loginRecords);
        notifyDataSetChanged();
    }

    public static class ViewHolder {
        private ImageView closeView;
        private TextView accountTextView;
    }
}
