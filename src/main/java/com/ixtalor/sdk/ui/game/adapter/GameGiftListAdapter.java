/*
 * Adapter for game gift packs. Each row shows an icon loaded through ImageManagerImpl, the name,
 * the content, and a remaining count with the number coloured. It also shows either a receive
 * button (status 0) or a copy button (status 1). Receive taps pass the position and gift to the
 * registered callback. Copy taps hand the gift key to TextHelper.plainText with a Runnable that
 * shows a "copied" toast. Two setGiftReceiveStatus overloads set status 1, one by position and one
 * by id, and then redraw.
 */
package com.ixtalor.sdk.ui.game.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.image.ImageManagerImpl;
import com.ixtalor.core.provider.ApplicationWrapper;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.sdk.data.model.GameGiftList;

import java.util.ArrayList;
import java.util.List;

public class GameGiftListAdapter extends BaseAdapter {
    private final List<GameGiftList> currentList = new ArrayList<>();
    private Callback.Callable<Pair<Integer, GameGiftList>> callback;

    @Override
    public int getCount() {
        return currentList.size();
    }

    @Override
    public GameGiftList getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        final GameGiftList gameGiftList = currentList.get(position);
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(ResHelper.getLayout(context, "xt_item_game_gift_list"), null);
            holder.ivGameIcon = ResHelper.findViewById(convertView, "xt_gift_icon");
            holder.tvGiftName = ResHelper.findViewById(convertView, "xt_gift_name");
            holder.tvGiftContent = ResHelper.findViewById(convertView, "xt_gift_content");
            holder.tvGiftReceive = ResHelper.findViewById(convertView, "xt_gift_receive");
            holder.getTvGiftLast = ResHelper.findViewById(convertView, "xt_gift_last");
            holder.getTvGiftCopy = ResHelper.findViewById(convertView, "xt_gift_copy");
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ImageManagerImpl.with().bind(holder.ivGameIcon, gameGiftList.getIcon(), ApplicationWrapper.getImageDefaultOption());
        // INVISIBLE rather than GONE keeps the hidden button's space, so swapping receive and copy
        // does not shift the row layout. Only statuses 1 and 0 change the buttons.
        if (gameGiftList.getGiftStatus() == 1) {
            holder.tvGiftReceive.setVisibility(View.INVISIBLE);
            holder.getTvGiftCopy.setVisibility(View.VISIBLE);
        } else if (gameGiftList.getGiftStatus() == 0) {
            holder.tvGiftReceive.setVisibility(View.VISIBLE);
            holder.getTvGiftCopy.setVisibility(View.INVISIBLE);
        }
        holder.tvGiftName.setText(gameGiftList.getName());
        holder.tvGiftContent.setText(gameGiftList.getContent());
        // Both listeners are replaced on every bind so that a recycled view acts on its current
        // gift.
        holder.tvGiftReceive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.call(Pair.create(position, gameGiftList));
                }
            }
        });
        holder.getTvGiftCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextHelper.plainText(gameGiftList.getKey(), new Runnable() {
                    @Override
                    public void run() {
                        ToastHelper.show("成功复制礼包码");
                    }
                });
            }
        });
        // The "剩余" prefix is two characters, so the span from index 2 colours only the count. For
        // example, num 35 gives "剩余35" with "35" at indices 2 to 4 coloured.
        String sourceLast = "剩余" + gameGiftList.getNum();
        SpannableString styleLast = new SpannableString(sourceLast);
        // The colour string is in ARGB form with an opaque alpha.
        styleLast.setSpan(new ForegroundColorSpan(Color.parseColor("#fff67940")), 2, styleLast.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.getTvGiftLast.setText(styleLast);
        return convertView;
    }

    public void setDataChanged(List<GameGiftList> list) {
        setDataChanged(list, true);
    }

    /**
     * When isClear is false the new page is appended after the existing rows.
     */
    public void setDataChanged(List<GameGiftList> list, boolean isClear) {
        if (isClear) {
            currentList.clear();
        }
        currentList.addAll(list);
        notifyDataSetChanged();
    }

    public void setOnReceiveGiftCallback(Callback.Callable<Pair<Integer, GameGiftList>> callback) {
        this.callback = callback;
    }

    /**
     * Returns on an empty list or a position greater than the size. Otherwise only the index equal
     * to position is set to status 1; a position equal to the size matches nothing and only
     * redraws.
     */
    public void setGiftReceiveStatus(int position) {
        if (currentList.isEmpty() || currentList.size() < position) {
            return;
        }
        for (int i = 0; i < currentList.size(); i++) {
            if (i == position) {
                currentList.get(i).setGiftStatus(1);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Matches by getId() rather than position, so it finds the row even if the list has been
     * replaced or extended since the tap. Every row with that id is marked.
     */
    public void setGiftReceiveStatus(GameGiftList gameGiftList) {
        if (currentList.isEmpty()) {
            return;
        }
        for (int i = 0; i < currentList.size(); i++) {
            if (currentList.get(i).getId() == gameGiftList.getId()) {
                currentList.get(i).setGiftStatus(1);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Caches a gift row's child views so getView skips the lookups when a view is recycled.
     */
    public static class ViewHolder {
        public ImageView ivGameIcon;
        public TextView tvGiftName;
        public TextView tvGiftContent;
        public TextView tvGiftReceive;
        public TextView getTvGiftLast;
        public TextView getTvGiftCopy;
    }
}
