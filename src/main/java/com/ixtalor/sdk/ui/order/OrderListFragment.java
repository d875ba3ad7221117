/*
 * Shows the signed-in user's spend orders as a paged list, with pull-to-refresh, load-more, a
 * detail overlay and a copy hint that can be dismissed for the day. Every load goes through
 * getOrderList after the caller stores the kind of load in viewRefreshState. The response
 * callbacks read that field to decide whether to replace or append the adapter data, and whether
 * to swap the list for the no-data panel. Tapping a row opens OrderDetailFragment in
 * containerView, and that fragment's back callback hides the overlay and reloads the list.
 */
package com.ixtalor.sdk.ui.order;

import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.DateHelper;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.PagingHelper;
import com.ixtalor.core.util.PreferencesHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewRefreshState;
import com.ixtalor.core.widget.MaterialToolBar;
import com.ixtalor.core.widget.spring.SimpleFooter;
import com.ixtalor.core.widget.spring.SimpleHeader;
import com.ixtalor.core.widget.spring.SpringView;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.OrderList;
import com.ixtalor.sdk.ui.order.adapter.OrderListAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderListFragment extends BaseFragment implements SpringView.OnFreshListener {

    private final PagingHelper paging = PagingHelper.create();
    private final OrderListAdapter adapter = new OrderListAdapter();

    /**
     * Shared between the callers of getOrderList and its async callbacks, which read the value
     * when the response arrives. Default is not LoadMore, so the first load from initData counts
     * as a replacing load.
     */
    private ViewRefreshState viewRefreshState = ViewRefreshState.Default;

    private SpringView springView;
    /**
     * Set by the host and run only from the toolbar's navigation click; while it is null, that
     * click does nothing.
     */
    private Runnable onBackCallback;
    private RelativeLayout layoutNoDataRoot;
    private TextView tvNoData;
    private FrameLayout containerView;

    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_order_list";
    }


    @Override
    protected void initView(View rootView) {
        MaterialToolBar toolbar = findViewById(rootView, "order_list_toolbar");
        toolbar.setTitleSize(16);
        toolbar.setTitleCentered(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onBackCallback != null) {
                    onBackCallback.run();
                }
            }
        });

        containerView = findViewById(rootView, "order_container");
        layoutNoDataRoot = findViewById(rootView, "xt_layout_no_data_root");
        tvNoData = findViewById(rootView, "xt_tv_no_data");

        ImageView ivCloseCopHint = findViewById(rootView, "xt_iv_close_cop_hint");
        final RelativeLayout copyHintLayout = findViewById(rootView, "xt_rl_cop_hint");

        // 下拉刷新控件
        springView = findViewById(rootView, "xt_recharge_spinner");
        springView.setListener(this);
        springView.setType(SpringView.Type.FOLLOW);
        springView.setHeader(new SimpleHeader(getActivity()));
        springView.setFooter(new SimpleFooter(getActivity()));

        // 当天已关闭过复制提示则不再显示
        String closedDate = PreferencesHelper.getDefault().getString("order_copy_hint", "");
        String today = DateHelper.formatDate(System.currentTimeMillis(), "yyyy-MM-dd");
        boolean isClosedToday = !TextHelper.isEmpty(closedDate) && closedDate.equals(today);
        copyHintLayout.setVisibility(isClosedToday ? View.GONE : View.VISIBLE);
        ivCloseCopHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferencesHelper.getDefault().put("order_copy_hint", DateHelper.formatDate(System.currentTimeMillis(), "yyyy-MM-dd"));
                copyHintLayout.setVisibility(View.GONE);
            }
        });

        ListView listView = findViewById(rootView, "xt_recharge_list_view");
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The overlay is emptied and shown before the detail fragment replaces its
                // content, so it covers the list while the detail is open.
                containerView.removeAllViews();
                containerView.setVisibility(View.VISIBLE);
                final OrderDetailFragment fragment = new OrderDetailFragment();
                fragment.setArguments(OrderDetailFragment.toBundle(adapter.getItem(position).getOrderNumber()));
                getChildFragmentManager()
                        .beginTransaction()
                        .replace(containerView.getId(), fragment)
                        .commitAllowingStateLoss();
                // commit only schedules the transaction, so setting the callback right after it
                // still happens before the detail fragment runs.
                fragment.setOnBackCallback(new Runnable() {
                    @Override
                    public void run() {
                        containerView.removeAllViews();
                        containerView.setVisibility(View.GONE);
                        // Append is not LoadMore, so the reload after returning from the detail
                        // replaces the whole list and checks the empty panel again.
                        viewRefreshState = ViewRefreshState.Append;
                        getOrderList();
                    }
                });
            }
        });
    }

    @Override
    protected void initData() {
        getOrderList();
    }

    @Override
    public void onLoadmore() {
        viewRefreshState = ViewRefreshState.LoadMore;
        getOrderList();
    }

    @Override
    public void onRefresh() {
        viewRefreshState = ViewRefreshState.Refresh;
        getOrderList();
    }

    /**
     * Builds the form fields (token, user_play as the uid, order_type "1", and a page that
     * PagingHelper works out from viewRefreshState) and posts them to the spend-order endpoint.
     * prepare parses the raw text into a ResultBody before onSuccess sees it. Without a token or
     * uid, no request is made; the spinner is stopped and a login toast is shown.
     */
    private void getOrderList() {
        final String token = AccountManager.with().getToken();
        final String uid = AccountManager.with().getUid();

        if (!TextHelper.isEmpty(token) && !TextHelper.isEmpty(uid)) {
            Map<String, String> map = new HashMap<>();
            map.put("token", token);
            map.put("user_play", uid);
            map.put("order_type", "1");
            map.put("page", String.valueOf(paging.getCurrentPage(viewRefreshState)));

            ClientRequest.with()
                    .post(HostConstants.getSpendOrder, map, new Callback.PrepareCallback<String, ResultBody<List<OrderList>>>() {
                        @Override
                        public void onCancelled(CancelledException cex) {
                            // The spinner is stopped first in every outcome. A failed load-more
                            // keeps the rows already shown, while a failed refresh or first load
                            // swaps the list for the network-error panel.
                            springView.onFinishFreshAndLoad();
                            LogHelper.e(cex.getMessage());

                            if (viewRefreshState != ViewRefreshState.LoadMore) {
                                layoutNoDataRoot.setVisibility(View.VISIBLE);
                                springView.setVisibility(View.GONE);
                                tvNoData.setText("网络异常");
                            }
                        }

                        @Override
                        public void onError(Throwable ex, boolean isOnCallback) {
                            // Same handling as cancellation: stop the spinner, log, and show the
                            // error panel unless this was a load-more.
                            springView.onFinishFreshAndLoad();
                            LogHelper.e(ex.getMessage());

                            if (viewRefreshState != ViewRefreshState.LoadMore) {
                                layoutNoDataRoot.setVisibility(View.VISIBLE);
                                springView.setVisibility(View.GONE);
                                tvNoData.setText("网络异常");
                            }
                        }

                        @Override
                        public void onFinished() {
                        }

                        @Override
                        public void onSuccess(ResultBody<List<OrderList>> result) {
                            springView.onFinishFreshAndLoad();
                            // A non-success code only shows the server's message; the adapter, the
                            // panels and the paging state are left as they were.
                            if (result.getCode() == ResultBody.SUCCESS) {
                                List<OrderList> data = result.getData();
                                // For example, LoadMore gives isClear false and the page is
                                // appended, while Refresh, Default and Append give true and the
                                // page replaces the list.
                                boolean isClear = viewRefreshState != ViewRefreshState.LoadMore;
                                adapter.setDataChanged(data, isClear);

                                // The empty panel is decided only on replacing loads, so an empty
                                // load-more page appends nothing and the list stays visible.
                                if (isClear) {
                                    if (!data.isEmpty()) {
                                        layoutNoDataRoot.setVisibility(View.GONE);
                                        springView.setVisibility(View.VISIBLE);
                                    } else {
                                        layoutNoDataRoot.setVisibility(View.VISIBLE);
                                        springView.setVisibility(View.GONE);
                                        tvNoData.setText("暂无订单记录");
                                    }
                                }
                            } else {
                                ToastHelper.show(result.getMsg());
                            }
                        }

                        @Override
                        public ResultBody<List<OrderList>> prepare(String s) throws Throwable {
                            return OrderList.format(s);
                        }
                    });
        } else {
            // Called so a pull or load-more started without a login does not leave the spinner
            // running.
            this.springView.onFinishFreshAndLoad();
            ToastHelper.show("请先登录");
        }
    }
}
