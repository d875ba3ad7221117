/*
 * Lists coupons in a ListView inside a SpringView that supports pull-to-refresh and load-more, and
 * lets the user claim a coupon. The SpringView callbacks set viewRefreshState before calling
 * getDiscountList. That state picks the page number sent, whether rows replace or append, and
 * whether empty or error placeholders appear. The adapter reports claim taps as (position, coupon)
 * to receiveDiscount, which marks the row claimed on success and runs the parent's callback. Row
 * taps and the open-app button both show the same confirm dialog.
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
import com.ixtalor.sdk.data.model.GameDiscountList;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;
import com.ixtalor.sdk.ui.common.MsgAlertDialog;
import com.ixtalor.sdk.ui.game.adapter.GameDiscountListAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 优惠页面
 */
public class GameDiscountListFragment extends BaseFragment implements SpringView.OnFreshListener {

    /**
     * Supplies the page number sent for the current refresh state.
     */
    private final PagingHelper paging = PagingHelper.create();
    private final GameDiscountListAdapter adapter = new GameDiscountListAdapter();

    /**
     * Starts as Default for the first load and is set to Refresh or LoadMore before later
     * requests. The response callbacks read it to choose between replacing and appending rows.
     */
    private ViewRefreshState viewRefreshState = ViewRefreshState.Default;

    private LoadingDialogWrapper loadingDialog;

    private RelativeLayout layoutNoDataRoot;
    private TextView tvNoData;
    private SpringView springView;
    private TextView openAppButton;

    /**
     * Run after a successful claim. The parent uses it to refresh the menu badge.
     */
    private Runnable onReceiveDiscountCallback;

    /**
     * 获取优惠券列表
     */
    private void getDiscountList() {
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            // Ends the refresh or load animation before returning, so it does not keep spinning
            // when there is no token.
            springView.onFinishFreshAndLoad();
            ToastHelper.show("请先登录");
            return;
        }

        // Capacity of 2 for the two entries, token and page.
        Map<String, String> map = new HashMap<>(2);
        map.put("token", token);
        map.put("page", String.valueOf(paging.getCurrentPage(viewRefreshState)));
        ClientRequest.with().post(HostConstants.preferential, map, new Callback.PrepareCallback<String, ResultBody<Pair<Boolean, List<GameDiscountList>>>>() {
            @Override
            public ResultBody<Pair<Boolean, List<GameDiscountList>>> prepare(String result) throws Throwable {
                LogHelper.e("优惠券列表：" + result);
                return GameDiscountList.format(result);
            }

            @Override
            public void onSuccess(ResultBody<Pair<Boolean, List<GameDiscountList>>> result) {
                springView.onFinishFreshAndLoad();
                if (result.getCode() == ResultBody.SUCCESS) {
                    // first decides whether the open-app button shows, and second holds the rows
                    // for this page.
                    boolean isOpenApp = result.getData().first;
                    List<GameDiscountList> dataList = result.getData().second;

                    openAppButton.setVisibility(isOpenApp ? View.VISIBLE : View.GONE);

                    // Default and Refresh both count as a refresh and replace the list, while
                    // LoadMore appends to it.
                    boolean isRefresh = viewRefreshState != ViewRefreshState.LoadMore;
                    adapter.setDataChanged(dataList, isRefresh);
                    // The empty view is only decided on a refresh, so an empty load-more page
                    // keeps the rows already shown.
                    if (isRefresh) {
                        if (!dataList.isEmpty()) {
                            layoutNoDataRoot.setVisibility(View.GONE);
                            springView.setVisibility(View.VISIBLE);
                        } else {
                            layoutNoDataRoot.setVisibility(View.VISIBLE);
                            springView.setVisibility(View.GONE);
                            tvNoData.setText("暂无可用优惠券");
                        }
                    }
                } else {
                    ToastHelper.show(result.getMsg());
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                springView.onFinishFreshAndLoad();
                LogHelper.e(throwable.getMessage());
                // A failed load-more keeps the current list. A failed first load or refresh hides
                // the list and shows the network error text.
                if (viewRefreshState != ViewRefreshState.LoadMore) {
                    layoutNoDataRoot.setVisibility(View.VISIBLE);
                    springView.setVisibility(View.GONE);
                    tvNoData.setText("网络异常");
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {
                springView.onFinishFreshAndLoad();
                LogHelper.e(e.getMessage());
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
     * 领取优惠券
     * @param discountList 优惠券
     */
    private void receiveDiscount(Pair<Integer, GameDiscountList> discountList) {
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }

        // The adapter position identifies the row to mark as claimed once the server accepts.
        final int position = discountList.first;
        final Map<String, String> map = new HashMap<>();
        map.put("token", token);
        map.put("coupon_id", String.valueOf(discountList.second.getId()));
        // Shown before the request and dismissed in onSuccess, onError and onCancelled.
        loadingDialog.show();
        ClientRequest.with().post(HostConstants.getCoupon, map, new Callback.PrepareCallback<String, ResultBody<?>>() {
            @Override
            public ResultBody<?> prepare(String result) throws Throwable {
                return ResultBody.format(result);
            }

            @Override
            public void onSuccess(ResultBody<?> result) {
                loadingDialog.dismiss();
                if (result.getCode() == ResultBody.SUCCESS) {
                    ToastHelper.show("领取优惠券成功");
                    // Updates the row locally instead of reloading the list.
                    adapter.setDiscountReceiveStatus(position);
                    if (onReceiveDiscountCallback != null) {
                        onReceiveDiscountCallback.run();
                    }
                } else {
                    ToastHelper.show(result.getMsg());
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                ToastHelper.show("网路异常");
                LogHelper.e(throwable.getMessage());
                loadingDialog.dismiss();
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {
                ToastHelper.show("网路异常");
                LogHelper.e(e.getMessage());
                loadingDialog.dismiss();
            }

            @Override
            public void onFinished() {
            }
        });
    }

    private void showConfirmDialog() {
        // On confirm, it launches through Constant with the auth URL formatted with "gamedetails".
        new MsgAlertDialog.Builder().setTitle("提示").setMessage("前往APP查看更多优惠").setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Constant.start3011APP(getActivity(), String.format(Constant.getAppAuthUrl(), "gamedetails"));
            }
        }).show(getFragmentManager());
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_game_discount_list";
    }

    @Override
    protected void initData() {
        // The first load runs with the Default state, so it replaces the list.
        getDiscountList();
    }

    @Override
    protected void initView(View rootView) {
        loadingDialog = LoadingDialogWrapper.create(getActivity());
        layoutNoDataRoot = findViewById(rootView, "xt_layout_no_data_root");
        tvNoData = findViewById(rootView, "xt_tv_no_data");
        openAppButton = findViewById(rootView, "xt_tv_open_app");
        openAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmDialog();
            }
        });

        springView = findViewById(rootView, "xt_spring_view");
        springView.setListener(this);
        springView.setType(SpringView.Type.FOLLOW);
        springView.setHeader(new SimpleHeader(getActivity()));
        springView.setFooter(new SimpleFooter(getActivity()));

        ListView gameDiscountListView = findViewById(rootView, "xt_discount_list_view");

        // Claim taps arrive as (row position, coupon).
        adapter.setOnReceiveDiscountCallback(new Callback.Callable<Pair<Integer, GameDiscountList>>() {
            @Override
            public void call(Pair<Integer, GameDiscountList> discountList) {
                receiveDiscount(discountList);
            }
        });

        gameDiscountListView.setAdapter(adapter);
        // Every row tap shows the same dialog, whatever its position.
        gameDiscountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                showConfirmDialog();
            }
        });
    }

    @Override
    public void onLoadmore() {
        // The state is set before the request so that the callbacks see LoadMore.
        viewRefreshState = ViewRefreshState.LoadMore;
        getDiscountList();
    }

    @Override
    public void onRefresh() {
        viewRefreshState = ViewRefreshState.Refresh;
        getDiscountList();
    }

    public void setOnReceiveDiscountCallback(Runnable onReceiveDiscountCallback) {
        this.onReceiveDiscountCallback = onReceiveDiscountCallback;
    }
}
