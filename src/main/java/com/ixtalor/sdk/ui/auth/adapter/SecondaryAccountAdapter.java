/*
 * Lists secondary accounts with a nickname, a default-marker icon and a selection highlight.
 * Tapping a row toggles its selected flag and clears every other row's, so taps leave at most one
 * row selected; getSelectedAccount reports it. Tapping the icon hands the item to
 * onSetDefaultAccountCallback. setDefaultSecondaryAccount then rewrites the isDefault flags across
 * the list. The adapter keeps the caller's list by reference and changes flags on its items in
 * place.
 */
package com.ixtalor.sdk.ui.auth.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.sdk.data.model.SecondaryAccount;

import java.util.Collections;
import java.util.List;

public class SecondaryAccountAdapter extends BaseAdapter {

    /**
     * setDataChanged stores the given reference as is. getCount treats null as zero rows, while
     * getSelectedAccount, the row click loop and setDefaultSecondaryAccount iterate it directly.
     */
    private List<SecondaryAccount> currentList = Collections.emptyList();
    private Callback.Callable<SecondaryAccount> onSetDefaultAccountCallback;

    @Override
    public int getCount() {
        return currentList == null ? 0 : currentList.size();
    }

    @Override
    public SecondaryAccount getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns the first item whose selected flag is set, or null when none is.
     */
    public SecondaryAccount getSelectedAccount() {
        SecondaryAccount selectedAccount = null;
        for (SecondaryAccount account : currentList) {
            if (account.isSelected()) {
                selectedAccount = account;
                break;
            }
        }

        return selectedAccount;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Context context = parent.getContext();
        final SecondaryAccount item = getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(ResHelper.getLayout(context, "xt_item_secondary_account_list"), null);
            holder = new ViewHolder();
            holder.rootLayout = ResHelper.findViewById(convertView, "xt_root_layout");
            holder.tvSmallAccount = ResHelper.findViewById(convertView, "xt_tv_small_account");
            holder.ivDefault = ResHelper.findViewById(convertView, "xt_iv_default");
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        //绑定数据
        holder.tvSmallAccount.setText(item.getNickname());
        // An isDefault value of 1 shows the checked drawable; any other value shows the normal
        // one.
        holder.ivDefault.setImageResource(ResHelper.getDrawable(
                context, item.getIsDefault() == 1 ? "xt_wallet_pay_type_checke" : "xt_smail_normal"));
        // The icon click does not change any flags itself; it only passes the bound item to the
        // callback, if one is set.
        ViewHelper.setSingleClick(holder.ivDefault, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != onSetDefaultAccountCallback) {
                    onSetDefaultAccountCallback.call(item);
                }
            }
        });

        // The flag is read at bind time and used by the click handler below. Each click ends with
        // notifyDataSetChanged, which rebinds, so the captured value matches the item again after
        // every tap.
        final boolean isSelected = item.isSelected();
        if (isSelected) {
            holder.rootLayout.setBackgroundResource(ResHelper.getDrawable(context, "xt_small_select_bg_select"));
            holder.tvSmallAccount.setTextColor(ResHelper.getColor(context, "xt_color_accent"));
        } else {
            holder.rootLayout.setBackgroundResource(ResHelper.getDrawable(context, "xt_small_select_bg_normal"));
            holder.tvSmallAccount.setTextColor(ResHelper.getColor(context, "xt_color_login_normal"));
        }

        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Example: with A selected, tapping A clears A and leaves no row selected. Tapping
                // B then sets B and clears A and C.
                for (int i = 0; i < currentList.size(); i++) {
                    if (i == position) {
                        currentList.get(i).setSelected(!isSelected);
                    } else {
                        currentList.get(i).setSelected(false);
                    }
                }

                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    public void setDataChanged(List<SecondaryAccount> source) {
        this.currentList = source;
        notifyDataSetChanged();
    }

    /** 设置默认账号 */
    public void setDefaultSecondaryAccount(SecondaryAccount secondaryAccount, int oldDefault) {
        // Rows are matched by uid via equals, so each row's uid must be non-null. Example:
        // oldDefault 0 sets the matching row to 1, while oldDefault 1 sets it to 0 and leaves no
        // default. All other rows become 0 in both cases.
        for (int i = 0; i < currentList.size(); i++) {
            if (currentList.get(i).getUid().equals(secondaryAccount.getUid())) {
                currentList.get(i).setIsDefault(oldDefault == 0 ? 1 : 0);
            } else {
                currentList.get(i).setIsDefault(0);
            }
        }

        notifyDataSetChanged();
    }

    public void setOnSetDefaultAccountCallback(Callback.Callable<SecondaryAccount> onSetDefaultAccountCallback) {
        this.onSetDefaultAccountCallback = onSetDefaultAccountCallback;
    }

    public static class ViewHolder {
        public RelativeLayout rootLayout;
        public TextView tvSmallAccount;
        public ImageView ivDefault;
    }
}
