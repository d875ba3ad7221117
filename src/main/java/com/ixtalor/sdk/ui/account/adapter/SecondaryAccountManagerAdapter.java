/*
 * Backs a list of secondary accounts in which a row can be selected by tapping it and carries
 * three action icons. Data enters through setDataChanged, which replaces the owned list, and
 * getView binds each row, styling it from the item's selected flag and its isDefault value.
 * Tapping a row flips its selection and clears all the others, and getSelectedAccount later reads
 * that state. The default, modify and delete icons only pass the row's item to callbacks
 * registered through the three setters. setDefaultSecondaryAccount then rewrites the default flags
 * locally and redraws.
 */
package com.ixtalor.sdk.ui.account.adapter;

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

import java.util.ArrayList;
import java.util.List;

public class SecondaryAccountManagerAdapter extends BaseAdapter {

    /**
     * Owned list behind every row. getCurrentList hands out this same instance, so a caller that
     * edits it must call notifyDataSetChanged itself.
     */
    private final List<SecondaryAccount> currentList = new ArrayList<>();

    /**
     * Each of the three callbacks may be null, and every click handler checks for that before
     * calling.
     */
    private Callback.Callable<SecondaryAccount> onSetDefaultAccountCallback;

    private Callback.Callable<SecondaryAccount> onModifyAccountCallback;

    private Callback.Callable<SecondaryAccount> onDeleteAccountCallback;


    @Override
    public int getCount() {
        return currentList.size();
    }


    public List<SecondaryAccount> getCurrentList() {
        return currentList;
    }

    @Override
    public SecondaryAccount getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order and do not stay with an account
        // after setDataChanged.
        return position;
    }

    /**
     * Returns the first item whose selected flag is set, or null when none is set or the list is
     * empty.
     */
    public SecondaryAccount getSelectedAccount() {
        SecondaryAccount result = null;
        for (SecondaryAccount account : getCurrentList()) {
            if (account.isSelected()) {
                result = account;
                break;
            }
        }
        return result;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Context context = parent.getContext();
        final SecondaryAccount item = getItem(position);
        ViewHolder holder;

        // A new row is inflated and its children are looked up once; a recycled row reuses the
        // holder stored in its tag.
        if (convertView == null) {
            convertView = LayoutInflater
                    .from(context)
                    .inflate(ResHelper.getLayout(context, "xt_item_secondary_account_manager"), null);
            holder = new ViewHolder();
            holder.rootLayout = ResHelper.findViewById(convertView, "xt_root_layout");
            holder.tvAccount = ResHelper.findViewById(convertView, "xt_tv_sub_account_name");
            holder.ivDefault = ResHelper.findViewById(convertView, "xt_iv_default");
            holder.ivDelete = ResHelper.findViewById(convertView, "xt_iv_delete");
            holder.ivUpdate = ResHelper.findViewById(convertView, "xt_iv_update");
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tvAccount.setText(item.getNickname());

        // An isDefault of 1 shows the checked icon, and any other value shows the normal one.
        holder.ivDefault.setImageResource(item.getIsDefault() == 1 ?
                ResHelper.getDrawable(context, "xt_wallet_pay_type_checke") :
                ResHelper.getDrawable(context, "xt_smail_normal"));

        final boolean isSelected = item.isSelected();
        RelativeLayout layout = holder.rootLayout;
        // Both branches set the background, text colour and both icons, because a recycled row
        // would otherwise keep the previous item's look.
        if (isSelected) {
            layout.setBackgroundResource(ResHelper.getDrawable(context, "xt_small_select_bg_select"));
            holder.tvAccount.setTextColor(ResHelper.getColor(context, "xt_color_accent"));
            holder.ivDelete.setImageResource(ResHelper.getDrawable(context, "xt_small_delete_check"));
            holder.ivUpdate.setImageResource(ResHelper.getDrawable(context, "xt_small_updata_check"));
        } else {
            layout.setBackgroundResource(ResHelper.getDrawable(context, "xt_small_select_bg_normal"));
            holder.tvAccount.setTextColor(ResHelper.getColor(context, "xt_color_login_normal"));
            holder.ivDelete.setImageResource(ResHelper.getDrawable(context, "xt_small_delete_normal"));
            holder.ivUpdate.setImageResource(ResHelper.getDrawable(context, "xt_small_updata_normal"));
        }

        // The listeners are set again on every bind so that the captured item matches the row now
        // shown rather than the one the view first held.
        ViewHelper.setSingleClick(holder.ivDefault, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onSetDefaultAccountCallback != null) {
                    onSetDefaultAccountCallback.call(item);
                }
            }
        });
        ViewHelper.setSingleClick(holder.ivUpdate, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onModifyAccountCallback != null) {
                    onModifyAccountCallback.call(item);
                }
            }
        });
        ViewHelper.setSingleClick(holder.ivDelete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDeleteAccountCallback != null) {
                    onDeleteAccountCallback.call(item);
                }
            }
        });

        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses isSelected as captured at bind time. With rows [A selected, B], tapping A
                // leaves both unselected, and tapping B leaves A unselected and B selected.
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

    /**
     * The passed list's elements are added to the owned list, so later changes to that list object
     * do not change the rows, though the account objects themselves are shared.
     */
    public void setDataChanged(List<SecondaryAccount> list) {
        if (!currentList.isEmpty()) {
            currentList.clear();
        }
        currentList.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * isDefault is the account's current state: 0 makes the account with the matching uid the
     * default (1), any other value clears it, and every other account becomes 0. For example,
     * passing an account with 1 leaves no default at all.
     */
    public void setDefaultSecondaryAccount(SecondaryAccount account, int isDefault) {
        for (int j = 0; j < currentList.size(); j++) {
            if (currentList.get(j).getUid().equals(account.getUid())) {
                currentList.get(j).setIsDefault(isDefault == 0 ? 1 : 0);
            } else {
                currentList.get(j).setIsDefault(0);
            }
        }
        notifyDataSetChanged();
    }

    public void setOnDeleteAccountCallback(Callback.Callable<SecondaryAccount> onDeleteAccountCallback) {
        this.onDeleteAccountCallback = onDeleteAccountCallback;
    }

    public void setOnModifyAccountCallback(Callback.Callable<SecondaryAccount> onModifyAccountCallback) {
        this.onModifyAccountCallback = onModifyAccountCallback;
    }

    public void setOnSetDefaultAccountCallback(Callback.Callable<SecondaryAccount> onSetDefaultAccountCallback) {
        this.onSetDefaultAccountCallback = onSetDefaultAccountCallback;
    }

    /**
     * Caches one row's child views in the row's tag so that getView skips the lookups on recycled
     * rows.
     */
    public static class ViewHolder {
        public RelativeLayout rootLayout;
        public TextView tvAccount;
        public ImageView ivDefault;
        public ImageView ivDelete;
        public ImageView ivUpdate;
    }
}
