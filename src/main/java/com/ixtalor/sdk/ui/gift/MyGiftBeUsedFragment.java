/*
 * Shows the user's usable gifts in a pull-to-refresh ListView that loads one page at a time.
 * initData requests page 1 tagged "getMyGiftList", a pull-down runs initData again, and a pull-up
 * calls loadMore for the next page. Both replies arrive through the NetWorkCallback methods and
 * are told apart by their tag string. A first page is passed to the adapter through setData and
 * switches between the list and an empty view. A later page is appended with addData and advances
 * the page counter.
 */
package com.ixtalor.sdk.ui.gift;

import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.widget.spring.SimpleFooter;
import com.ixtalor.core.widget.spring.SimpleHeader;
import com.ixtalor.core.widget.spring.SpringView;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.HttpCom;
import com.ixtalor.sdk.data.api.NetWorkCallback;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.GiftBean;
import com.ixtalor.sdk.ui.gift.adapter.MyGiftBeUsedAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的礼包
 */

public class MyGiftBeUsedFragment extends BaseFragment implements NetWorkCallback {

    /**
     * Wraps the list. It is hidden whenever the empty view is shown, and shown again when a first
     * page has items.
     */
    private SpringView springView;
    /**
     * One-based page index of the last page loaded. initData sets it back to 1, and a load-more
     * that appends a page raises it.
     */
    private int page = 1;
    /**
     * Created in initView. Responses use it, so they must arrive after initView has run.
     */
    private MyGiftBeUsedAdapter giftBeUsedAdapter;
    /**
     * Empty view whose message is set through tvNoData, for example "网络异常" after a failed first
     * load.
     */
    private RelativeLayout layoutNoDataRoot;
    private TextView tvNoData;

    /**
     * Sends a request for the next page tagged "moreMyGiftList". The page number is raised only
     * once that page is appended.
     */
    private void loadMore() {
        String token = AccountManager.with().getToken();
        if (TextHelper.isNotEmpty(token)) {
            Map<String, String> data = new HashMap<>();
            data.put("token", token);
            // Uses the same type value as initData, so later pages continue the same list.
            data.put("type", "2");
            // For example, with page at 1 this requests page "2".
            data.put("page", (page + 1) + "");
            HttpCom.POST(HostConstants.getMyGiftList, MyGiftBeUsedFragment.this, data, "moreMyGiftList");
        } else {
            ToastHelper.show("请先登录");
        }
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_gift_list";
    }

    @Override
    protected void initView(View contentView) {
        springView = findViewById(contentView, "xt_my_gift_spring");
        ListView listView = findViewById(contentView, "xt_my_gift_list");
        layoutNoDataRoot = findViewById(contentView, "xt_layout_no_data_root");
        tvNoData = findViewById(contentView, "xt_tv_no_data");
        springView.setType(SpringView.Type.FOLLOW);
        springView.setListener(onFreshListener);
        springView.setHeader(new SimpleHeader(getActivity()));
        springView.setFooter(new SimpleFooter(getActivity()));
        // The adapter is created and attached in one step, so it exists once the list is on
        // screen.
        listView.setAdapter(giftBeUsedAdapter = new MyGiftBeUsedAdapter(getActivity()));
    }

    @Override
    protected void initData() {
        // Resetting the counter makes a pull-down refresh start over from the first page.
        page = 1;
        String token = AccountManager.with().getToken();
        if (TextHelper.isNotEmpty(token)) {
            Map<String, String> data = new HashMap<>();
            data.put("token", token);
            data.put("type", "2");
            data.put("page", page + "");
            // This tag routes the reply to the first-page branches of onSuccess and onFailure.
            HttpCom.POST(HostConstants.getMyGiftList, MyGiftBeUsedFragment.this, data, "getMyGiftList");
        } else {
            ToastHelper.show("请先登录");
        }
    }

    @Override
    public void onCancelled(Callback.CancelledException e, String arg) {
        // Ends both the refresh and the load-more indicators, whichever request was cancelled.
        springView.onFinishFreshAndLoad();
        LogHelper.e(":取消网络请求");
    }

    @Override
    public void onFailure(String errorMessage, String arg) {
        springView.onFinishFreshAndLoad();
        LogHelper.e(arg + "--->:" + errorMessage);
        // A failed next page keeps the rows already shown and only shows a toast.
        if ("moreMyGiftList".equals(arg)) {
            ToastHelper.show("网络异常");
            return;
        }
        // A failed first-page load replaces the whole list with the empty view.
        layoutNoDataRoot.setVisibility(View.VISIBLE);
        tvNoData.setText("网络异常");
        springView.setVisibility(View.GONE);
    }

    @Override
    public void onSuccess(String result, String arg) {
        // The indicators are stopped before parsing, so they end even when the reply cannot be
        // parsed.
        springView.onFinishFreshAndLoad();
        if (arg.equals("getMyGiftList")) {
            LogHelper.d("可用礼包数据:" + result);
            try {
                JSONObject object = new JSONObject(result);
                // A non-success code only shows the server's message and leaves the current view
                // as it is.
                if (object.optInt("code") == ResultBody.SUCCESS) {
                    // If "data" is absent, getJSONObject throws a JSONException, which the
                    // handler below catches.
                    JSONArray array = object.getJSONObject("data").optJSONArray("list");
                    // A missing or empty "list" shows the empty view with the text "暂无可用礼包".
                    if (array != null && array.length() > 0) {
                        List<GiftBean> giftList = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            GiftBean giftBean = new GiftBean();
                            JSONObject giftObject = array.optJSONObject(i);
                            // Fields are read with optInt and optString, so a missing key gives 0
                            // or an empty string instead of throwing. The keys are used exactly as
                            // the server sends them.
                            giftBean.setId(giftObject.optInt("id"));
                            giftBean.setName(giftObject.optString("name"));
                            giftBean.setGame_icon(giftObject.optString("icon"));
                            giftBean.setGame_name(giftObject.optString("gamename"));
                            giftBean.setKey(giftObject.optString("key"));
                            giftBean.setStarttime(giftObject.optString("starttime"));
                            giftBean.setEndtime(giftObject.optString("endtime"));
                            giftBean.setGame_id(giftObject.optInt("game_id"));
                            giftBean.setInstructions(giftObject.optString("Instructions"));
                            giftBean.setContent(giftObject.optString("content"));
                            giftList.add(giftBean);
                        }
                        giftBeUsedAdapter.setData(giftList);
                        layoutNoDataRoot.setVisibility(View.GONE);
                        springView.setVisibility(View.VISIBLE);
                    } else {
                        layoutNoDataRoot.setVisibility(View.VISIBLE);
                        tvNoData.setText("暂无可用礼包");
                        springView.setVisibility(View.GONE);
                    }
                } else {
                    ToastHelper.show(object.optString("msg"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                LogHelper.e(arg + ":数据解析异常");
                layoutNoDataRoot.setVisibility(View.VISIBLE);
                tvNoData.setText("暂无可用礼包");
                springView.setVisibility(View.GONE);
            }
        }

        // Checked separately from the first branch, but the two tags are distinct, so only one
        // branch runs.
        if (arg.equals("moreMyGiftList")) {
            LogHelper.d("更多可用礼包数据:" + result);
            try {
                JSONObject object = new JSONObject(result);
                if (object.optInt("code") == ResultBody.SUCCESS) {
                    // A missing "data" is handled as on the first page.
                    JSONArray array = object.getJSONObject("data").optJSONArray("list");
                    if (array != null && array.length() > 0) {
                        List<GiftBean> giftList = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            GiftBean giftBean = new GiftBean();
                            JSONObject giftObject = array.optJSONObject(i);
                            giftBean.setId(giftObject.optInt("id"));
                            giftBean.setName(giftObject.optString("name"));
                            giftBean.setGame_icon(giftObject.optString("icon"));
                            giftBean.setGame_name(giftObject.optString("gamename"));
                            giftBean.setKey(giftObject.optString("key"));
                            giftBean.setStarttime(giftObject.optString("starttime"));
                            giftBean.setEndtime(giftObject.optString("endtime"));
                            giftBean.setGame_id(giftObject.optInt("game_id"));
                            giftBean.setInstructions(giftObject.optString("Instructions"));
                            giftBean.setContent(giftObject.optString("content"));
                            giftList.add(giftBean);
                        }
                        // page rises only after a non-empty page, so an empty or failed reply asks
                        // for the same page next time. For example, page 1 loads page 2, and page
                        // becomes 2.
                        page++;
                        giftBeUsedAdapter.addData(giftList);
                    } else {
                        // An empty next page leaves page and the rows unchanged.
                        ToastHelper.show("没有更多了~");
                    }
                } else {
                    ToastHelper.show(object.optString("msg"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                LogHelper.e(arg + ":数据解析异常");
            }
        }
    }

    /**
     * Assigned when the fragment is constructed, so it is ready before initView registers it.
     */
    SpringView.OnFreshListener onFreshListener = new SpringView.OnFreshListener() {
        @Override
        public void onRefresh() {
            initData();
        }

        @Override
        public void onLoadmore() {
            loadMore();
        }
    };
}
