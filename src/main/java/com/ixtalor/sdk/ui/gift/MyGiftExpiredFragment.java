/*
 * Shows the signed-in user's gift list in a pull-to-refresh list, one page at a time. initData
 * asks for page 1 under the tag "getMyGiftList", and loadMore asks for page + 1 under
 * "moreMyGiftList". Both post to the same endpoint with this fragment as the NetWorkCallback, and
 * onSuccess, onFailure and onCancelled branch on that tag. A first-page result replaces the
 * adapter's rows and switches between the list and the no-data view. A later page is appended and
 * advances the shared page counter.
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
import com.ixtalor.sdk.ui.gift.adapter.MyGiftExpiredAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyGiftExpiredFragment extends BaseFragment implements NetWorkCallback {

    /**
     * Shown in place of springView when the first page fails, is empty or cannot be parsed; the
     * first-page branches set exactly one of the two visible.
     */
    private RelativeLayout layoutNoDataRoot;
    private TextView tvNoData;
    private SpringView springView;
    private MyGiftExpiredAdapter giftExpiredAdapter;
    /**
     * This is the page number of the last page loaded, starting at 1. initData resets it to 1 and
     * a load-more that appends a page increments it.
     */
    private int page = 1;
    /**
     * Pulling down reloads from page 1 through initData, and pulling up asks for the next page
     * through loadMore.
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

    private void loadMore() {
        // The counter only moves on once a load-more page has been appended, so a load-more with
        // no token, a failure or an empty page asks for the same page again next time.
        String token = AccountManager.with().getToken();
        if (TextHelper.isNotEmpty(token)) {
            Map<String, String> params = new HashMap<>();
            params.put("token", token);
            // Same token and type as initData, so appended pages come from the same list the first
            // page started.
            params.put("type", "1");
            // With page at 1 after a refresh this sends "2"; page only becomes 2 once that page's
            // rows have been appended in onSuccess.
            params.put("page", (page + 1) + "");
            HttpCom.POST(HostConstants.getMyGiftList, this,
                    params, "moreMyGiftList");
        } else {
            ToastHelper.show("请先登录");
        }
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_gift_list";
    }

    @Override
    protected void initData() {
        // Reset before the token check, so a refresh always asks for page 1 even after several
        // load-mores, and the next load-more asks for page 2.
        page = 1;
        String token = AccountManager.with().getToken();
        if (TextHelper.isNotEmpty(token)) {
            Map<String, String> params = new HashMap<>();
            params.put("token", token);
            params.put("type", "1");
            params.put("page", page + "");
            HttpCom.POST(HostConstants.getMyGiftList, this,
                    params, "getMyGiftList");
        } else {
            ToastHelper.show("请先登录");
        }
    }

    @Override
    protected void initView(View root) {
        // Views are looked up by resource name string rather than by generated id.
        springView = findViewById(root, "xt_my_gift_spring");
        ListView listView = findViewById(root, "xt_my_gift_list");
        layoutNoDataRoot = findViewById(root, "xt_layout_no_data_root");
        tvNoData = findViewById(root, "xt_tv_no_data");
        // 下拉加载和回弹模式
        springView.setType(SpringView.Type.FOLLOW);
        // 设置监听
        springView.setListener(onFreshListener);
        // 更改头部
        springView.setHeader(new SimpleHeader(getActivity()));
        // 更改尾部
        springView.setFooter(new SimpleFooter(getActivity()));
        // Starts empty; rows arrive only through setData or addData in onSuccess.
        giftExpiredAdapter = new MyGiftExpiredAdapter();
        listView.setAdapter(giftExpiredAdapter);
    }

    /**
     * 网络请求被取消回调
     *
     * @param cex
     * @param tag
     */
    @Override
    public void onCancelled(Callback.CancelledException cex, String tag) {
        // Either request kind may be the one cancelled, so both the header and footer indicators
        // are finished; the list and no-data view are left as they were.
        springView.onFinishFreshAndLoad();
        LogHelper.e(":取消网络请求");
    }

    /**
     * 网络请求失败回调
     *
     * @param ex
     * @param tag
     */
    @Override
    public void onFailure(String ex, String tag) {
        springView.onFinishFreshAndLoad();
        LogHelper.e(tag + "--->:" + ex);
        // A failed load-more only shows a toast, keeps the rows already shown and leaves page
        // unchanged, so the next pull asks for the same page again.
        if ("moreMyGiftList".equals(tag)) {
            ToastHelper.show("网络异常");
            return;
        }
        // A failed first-page load hides the list behind the no-data view.
        layoutNoDataRoot.setVisibility(View.VISIBLE);
        tvNoData.setText("网络异常");
        springView.setVisibility(View.GONE);
    }

    /**
     * 网络请求成功结果
     *
     * @param result
     * @param tag
     */
    @Override
    public void onSuccess(String result, String tag) {
        // Runs before any parsing for every tag, so the refresh or load indicator stops even when
        // the body is malformed.
        springView.onFinishFreshAndLoad();
        if (tag.equals("getMyGiftList")) {
            LogHelper.d("过期礼包数据:" + result);
            try {
                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.optInt("code");
                // Any other code only shows the server's "msg" text as a toast; the views keep
                // whatever the previous load left on screen.
                if (code == ResultBody.SUCCESS) {
                    // 请求成功
                    // If "data" is missing or not an object, getJSONObject throws a JSONException,
                    // which the handler below catches.
                    JSONObject data = jsonObject.getJSONObject("data");
                    JSONArray list = data.optJSONArray("list");
                    if (list != null && list.length() > 0) {
                        // Each entry is copied field by field; a missing numeric key gives 0 from
                        // optInt and a missing text key gives "" from optString.
                        List<GiftBean> giftBeans = new ArrayList<>();
                        for (int i = 0; i < list.length(); i++) {
                            GiftBean giftBean = new GiftBean();
                            JSONObject giftObject = list.optJSONObject(i);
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
                            giftBeans.add(giftBean);
                        }
                        // setData replaces rather than appends, so a refresh drops pages appended
                        // earlier, which matches initData resetting page to 1.
                        giftExpiredAdapter.setData(giftBeans);
                        layoutNoDataRoot.setVisibility(View.GONE);
                        springView.setVisibility(View.VISIBLE);
                    } else {
                        // A missing or empty "list" counts as no data and hides the list.
                        layoutNoDataRoot.setVisibility(View.VISIBLE);
                        tvNoData.setText("暂无已使用礼包");
                        springView.setVisibility(View.GONE);
                    }
                } else {
                    ToastHelper.show(jsonObject.optString("msg"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                LogHelper.e(tag + ":数据解析异常");
                // A parse error falls back to the same empty-state message as an empty list.
                layoutNoDataRoot.setVisibility(View.VISIBLE);
                tvNoData.setText("暂无已使用礼包");
                springView.setVisibility(View.GONE);
            }
        }
        // A separate if rather than else; the two tags differ, so at most one branch runs per
        // call.
        if (tag.equals("moreMyGiftList")) {
            LogHelper.d("更多过期礼包数据:" + result);
            // Filled only on the paths that end in a toast, either the no-more-data message or the
            // server's msg; a successful append returns before the toast.
            String msg = "";
            try {
                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.optInt("code");
                if (code == ResultBody.SUCCESS) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    JSONArray list = data.optJSONArray("list");
                    // 当数组不为空时，将数据添加到adapter中
                    if (list != null && list.length() > 0) {
                        List<GiftBean> giftBeans = new ArrayList<>();
                        // 遍历数组中的数据
                        for (int i = 0; i < list.length(); i++) {
                            GiftBean giftBean = new GiftBean();
                            JSONObject giftObject = list.optJSONObject(i);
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
                            giftBeans.add(giftBean);
                        }
                        // 将添加好的数据添加到adapter中
                        page++;
                        giftExpiredAdapter.addData(giftBeans);
                        return;
                    } else {
                        msg = "没有更多了~";
                    }
                } else {
                    msg = jsonObject.optString("msg");
                }
                ToastHelper.show(msg);
            } catch (JSONException e) {
                // A parse error on load-more is only logged: no toast, no view change, and page is
                // not advanced.
                e.printStackTrace();
                LogHelper.e(tag + ":数据解析异常");
            }
        }
    }
}
