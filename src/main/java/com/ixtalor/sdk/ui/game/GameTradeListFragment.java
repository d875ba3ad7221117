/*
 * Shows the logged-in user's game trade listings in a pull-to-refresh list, fetching one page at a
 * time from the server with the stored account token. initView makes this fragment the SpringView
 * listener, so refresh and load-more gestures reach onRefresh and onLoadmore, which set
 * viewRefreshState and then call getGameTradeList. That shared field picks the page number sent to
 * the server. When the response arrives, it also decides whether the adapter replaces or appends
 * its rows and whether the empty/error panel may replace the list. Tapping a row or the open-app
 * text shows a confirm dialog whose confirm button calls Constant.start3011APP with a URL for
 * either a listing's details or a home tab.
 */
package com.ixtalor.sdk.ui.game;

import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.PagingHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewRefreshState;
import com.ixtalor.core.widget.spring.SimpleFooter;
import com.ixtalor.core.widget.spring.SimpleHeader;
import com.ixtalor.core.widget.spring.SpringView;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.Constant;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.GameTradeList;
import com.ixtalor.sdk.ui.common.MsgAlertDialog;
import com.ixtalor.sdk.ui.game.adapter.GameTradeListAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameTradeListFragment extends BaseFragment implements SpringView.OnFreshListener {
    /**
     * Gives the page number sent with each request, chosen by getCurrentPage from the current
     * viewRefreshState.
     */
    private final PagingHelper paging = PagingHelper.create();
    private final GameTradeListAdapter adapter = new GameTradeListAdapter();
    private SpringView springView;
    /**
     * Starts as Default, so the first load from initData is handled like a refresh. Only onRefresh
     * and onLoadmore change it, so the state of the last gesture stays in effect for every later
     * request.
     */
    private ViewRefreshState viewRefreshState = ViewRefreshState.Default;

    private RelativeLayout layoutNoDataRoot;
    private TextView tvNoData;

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_game_trade";
    }

    @Override
    protected void initView(View view) {
        layoutNoDataRoot = findViewById(view, "xt_layout_no_data_root");
        tvNoData = findViewById(view, "xt_tv_no_data");
        springView = findViewById(view, "xt_transaction_spring_view");
        // Routes the header and footer gestures to onRefresh and onLoadmore below.
        springView.setListener(this);
        springView.setType(SpringView.Type.FOLLOW);
        springView.setHeader(new SimpleHeader(getActivity()));
        springView.setFooter(new SimpleFooter(getActivity()));
        ListView listview = findViewById(view, "xt_transaction_list_view");
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's id and order number are passed on, so confirming opens that listing's
                // details rather than the home tab.
                GameTradeList tradeList = adapter.getItem(position);
                showConfirmDialog(tradeList.getId(), tradeList.getOrderNumber());
            }
        });
        TextView tvGoTrade = findViewById(view, "game_trade_open_app");
        tvGoTrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty order number makes showConfirmDialog take its homepage branch; the id 0
                // is then not used.
                showConfirmDialog(0, "");
            }
        });
    }

    @Override
    protected void initData() {
        // Runs with viewRefreshState still Default, which onSuccess treats as a refresh.
        getGameTradeList();
    }

    @Override
    public void onRefresh() {
        // Set before the request so that both the page number and the replace-or-append choice in
        // onSuccess see the new state.
        viewRefreshState = ViewRefreshState.Refresh;
        getGameTradeList();
    }

    @Override
    public void onLoadmore() {
        viewRefreshState = ViewRefreshState.LoadMore;
        getGameTradeList();
    }

    private void getGameTradeList() {
        String token = AccountManager.with().getToken();
        // With no token, no request is made. The SpringView must still be finished, or its header
        // or footer would stay in the loading position, and a toast asks the user to log in.
        if (TextHelper.isEmpty(token)) {
            springView.onFinishFreshAndLoad();
            ToastHelper.show("请先登录");
            return;
        }
        Map<String, String> param = new HashMap<>();
        param.put("token", token);
        param.put("page", String.valueOf(paging.getCurrentPage(viewRefreshState)));
        ClientRequest.with().post(HostConstants.getTransactionBannerDetil, param,
                new Callback.PrepareCallback<String, ResultBody<Pair<Integer, List<GameTradeList>>>>() {
                    @Override
                    public ResultBody<Pair<Integer, List<GameTradeList>>> prepare(String result) throws Throwable {
                        LogHelper.e("交易列表：" + result);
                        return GameTradeList.format(result);
                    }

                    @Override
                    public void onSuccess(ResultBody<Pair<Integer, List<GameTradeList>>> result) {
                        // The pull animation is ended first in every callback, whatever the
                        // outcome.
                        springView.onFinishFreshAndLoad();
                        if (result.getCode() == ResultBody.SUCCESS) {
                            List<GameTradeList> list = result.getData().second;
                            // Default and Refresh both replace the rows; only LoadMore appends.
                            // For example, after onLoadmore the new page is added below the
                            // existing rows.
                            boolean refresh = viewRefreshState != ViewRefreshState.LoadMore;
                            adapter.setDataChanged(list, refresh);
                            // The empty panel is toggled only on refresh. An empty load-more page
                            // adds nothing and leaves the list on screen.
                            if (refresh) {
                                if (!list.isEmpty()) {
                                    layoutNoDataRoot.setVisibility(View.GONE);
                                    springView.setVisibility(View.VISIBLE);
                                } else {
                                    layoutNoDataRoot.setVisibility(View.VISIBLE);
                                    springView.setVisibility(View.GONE);
                                    tvNoData.setText("暂无上架商品");
                                }
                            }
                        } else {
                            // A non-success code shows the server's message and leaves the list
                            // and panel as they were.
                            ToastHelper.show(result.getMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        springView.onFinishFreshAndLoad();
                        LogHelper.e(ex.getMessage());
                        // A failed refresh swaps the list for the network-error panel, while a
                        // failed load-more keeps the rows already shown.
                        if (viewRefreshState != ViewRefreshState.LoadMore) {
                            layoutNoDataRoot.setVisibility(View.VISIBLE);
                            springView.setVisibility(View.GONE);
                            tvNoData.setText("网络异常");
                        }
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                        springView.onFinishFreshAndLoad();
                        LogHelper.e(cex.getMessage());
                        if (viewRefreshState != ViewRefreshState.LoadMore) {
                            layoutNoDataRoot.setVisibility(View.VISIBLE);
                            springView.setVisibility(View.GONE);
                            tvNoData.setText("网络异常");
                        }
                    }

                    @Override
                    public void onFinished() {
                    }
                });
    }

    /**
     * Constant.getAppAuthUrl() is used as a format string whose placeholder receives the page
     * name. With an empty order number the URL targets "homepage" with tabstate=2. Otherwise it
     * targets "commoditydetails"; for example, id 15 and order "A1" append
     * "&order_id=15&ordernumber=A1".
     */
    private void showConfirmDialog(int id, String orderNumber) {
        new MsgAlertDialog.Builder().setTitle("提示").setMessage("前往APP查看该商品").setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextHelper.isEmpty(orderNumber)) {
                    Constant.start3011APP(getActivity(), String.format(Constant.getAppAuthUrl(), "homepage") + "&tabstate=2");
                } else {
                    Constant.start3011APP(getActivity(), String.format(Constant.getAppAuthUrl(), "commoditydetails") + "&order_id=" + id + "&ordernumber=" + orderNumber);
                }
            }
        }).show(getChildFragmentManager());
    }
}
