/*
 * Feeds a list view of payment methods in which each PayMethod's checked flag marks the choice.
 * setDataChanged replaces the contents, setItemCheck rewrites the flags so only one position stays
 * checked, and getView draws each row's icon, title and check image from those flags. getSelected
 * then reads the flags back, falling back to the first item.
 */
package com.ixtalor.sdk.ui.payment.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtalor.core.util.ResHelper;
import com.ixtalor.sdk.data.model.PayMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PayMethodListAdapter extends BaseAdapter {
    private final List<PayMethod> currentList;

    public PayMethodListAdapter() {
        this.currentList = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return currentList.size();
    }

    /**
     * Returns the live backing list, not a copy; edits made through it appear only after
     * notifyDataSetChanged.
     */
    public List<PayMethod> getCurrentList() {
        return currentList;
    }

    @Override
    public PayMethod getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns the first checked item, else the first item: with [A, B] and nothing checked it
     * returns A, and with an empty list it returns null.
     */
    public PayMethod getSelected() {
        PayMethod payMethod = null;

        for (PayMethod p : currentList) {
            if (p.isChecked()) {
                payMethod = p;
                break;
            }
        }
        if (payMethod == null) {
            if (currentList.size() > 0) {
                payMethod = currentList.get(0);
            }
        }
        return payMethod;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        PayMethod payMethod = currentList.get(position);
        ViewHolder holder;

        if (convertView == null) {
            // Inflating with a null parent means layout params declared on the item's root view
            // are not applied.
            convertView = LayoutInflater.from(context).inflate(ResHelper.getLayout(context, "xt_item_pay_method"), null);
            holder = new ViewHolder();
            holder.payMethodLogo = ResHelper.findViewById(convertView, "pay_method_logo");
            holder.payMethodTitle = ResHelper.findViewById(convertView, "pay_method_title");
            holder.payMethodCheck = ResHelper.findViewById(convertView, "pay_method_check");
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.payMethodLogo.setImageResource(payMethod.getIcon());
        holder.payMethodTitle.setText(payMethod.getTitle());

        // Picks the selected or normal check image from the item's own flag, so setItemCheck
        // followed by a redraw moves the mark.
        int res = ResHelper.getDrawable(context, payMethod.isChecked() ? "xt_pay_sel" : "xt_wallet_pay_type_normal");
        holder.payMethodCheck.setImageResource(res);

        return convertView;
    }

    /**
     * Clears and refills the same list object, so a list obtained from getCurrentList keeps
     * tracking the contents.
     */
    public void setDataChanged(List<PayMethod> payMethods) {
        if (!currentList.isEmpty()) {
            currentList.clear();
        }
        currentList.addAll(payMethods);
        notifyDataSetChanged();
    }

    public void setDataChanged(PayMethod... payMethods) {
        setDataChanged(Arrays.asList(payMethods));
    }

    /**
     * Every item except position is unchecked; an out-of-range position such as -1 leaves nothing
     * checked, and getSelected then falls back to item 0.
     */
    public void setItemCheck(int position) {
        for (int index = 0; index < currentList.size(); index++) {
            currentList.get(index).setChecked(index == position);
        }
        notifyDataSetChanged();
    }

    public static class ViewHolder {
        private ImageView payMethodLogo;
        private TextView payMethodTitle;
        private ImageView payMethodCheck;
    }
}
