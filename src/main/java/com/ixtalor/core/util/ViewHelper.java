/*
 * Static helpers for common view chores: sizing a ListView to the sum of its rows, reporting text
 * after each edit, throttling repeated clicks, and applying a text appearance across API levels.
 * None of them keeps state between calls, except the click times held by each throttled listener.
 */
package com.ixtalor.core.util;

import android.os.Build;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtalor.core.callback.Callback;

public class ViewHelper {
    /**
     * 计算 listview 真实高度
     * @param listView
     */
    public static void autoCalculateListViewHeight(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        // With no adapter the layout params are left unchanged; otherwise the list must already
        // have layout params, or the assignment below fails.
        if (listAdapter != null) {
            int height = 0; // 总高度

            for (int i = 0; i < listAdapter.getCount(); i++) {
                // listAdapter.getCount()返回数据项的数目#
                View listItem = listAdapter.getView(i, null, listView);

                // A spec of 0 is UNSPECIFIED with size 0, so each row reports its natural height
                // whatever the list's width.
                listItem.measure(0, 0); // 计算子项view的宽高#

                height += listItem.getMeasuredHeight(); // 统计所有子项的总高度#
            }
            // An adapter with 0 items gives height 0. Three 40px
            // items with a 2px divider give 120 + 2*2 = 124.
            ViewGroup.LayoutParams params = listView.getLayoutParams();

            // listView.getDividerHeight()获取子项间分隔符的高度#
            // params.height设置ListView完全显示需要的高度值#
            params.height = height + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
            listView.setLayoutParams(params);
        }
    }

    /**
     * 设置文本变化监听器
     *
     * @param editText 待设置的View
     * @param result   文本变化回调
     */
    public static void setOnAfterTextChangedListener(final EditText editText, final Callback.Callable<String> result) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = "";
                // The callback gets the editor's text, or an empty string when TextHelper.isEmpty
                // judges it empty; it fires after every change, including programmatic ones.
                if (!TextHelper.isEmpty(s.toString()))
                    text = s.toString();
                result.call(text);
            }
        });
    }

    /**
     * 设置单击事件
     *
     * @param view     待设置的View
     * @param listener 单击监听器
     */
    public static void setSingleClick(View view, View.OnClickListener listener) {
        setSingleClick(view, listener, 0);
    }

    /**
     * 设置单击事件
     *
     * @param view         待设置的View
     * @param listener     单击监听器
     * @param intervalTime 当前事件与上次点击事件的间隔时间
     */
    public static void setSingleClick(final View view, final View.OnClickListener listener, final long intervalTime) {
        final long[] hits = new long[2];
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves the last time into slot 0, then stores now in slot 1, so each listener
                // keeps its own pair. A click passes only when the previous one is older than the
                // interval, and 0 means 500 ms. Example with 500 ms: clicks at 1000 and 1300 leave
                // hits[0]=1000, which is not below 800, so the second click is dropped; a dropped
                // click still records its time, so steady rapid clicking stays blocked.
                System.arraycopy(hits, 1, hits, 0, hits.length - 1);
                hits[hits.length - 1] = SystemClock.uptimeMillis();
                long interval = intervalTime;
                if (interval == 0)
                    interval = 500;
                if (hits[0] < (SystemClock.uptimeMillis() - interval)) {
                    listener.onClick(view);
                }
            }
        });
    }

    /**
     * 设置样式
     *
     * @param textView
     * @param resid
     */
    public static void setTextAppearance(TextView textView, int resid) {
        // API 23 added the single-argument form; older releases need the form that takes a
        // context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            textView.setTextAppearance(resid);
        else
            textView.setTextAppearance(textView.getContext(), resid);
    }
}
