/*
 * Shows one paged list of coupons for a single ticket type, chosen by the argument that getDefault
 * stores. initView wires the spring view to this fragment and the list to the adapter, and
 * initData reads the type and loads the first page. Pull-to-refresh and load-more set
 * viewRefreshState and reload through getCouponList. The response callbacks read that shared state
 * to decide what flag the adapter gets and whether to swap the list for the no-data layout.
 */
package com.ixtalor.sdk.ui.ticket;

import android.os.Bundle;
import android.view.View;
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
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.CouponList;
import com.ixtalor.sdk.data.model.TicketType;
import com.ixtalor.sdk.ui.ticket.adapter.CouponListAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Paged coupon list for a single ticket type.
 */
public class CouponTypeListFragment extends BaseFragment implements SpringView.OnFreshListener {

    /**
     * Argument key holding the TicketType constant name.
     */
    private static final String EXTRA_COUPON_TYPE = "coupon_type";

    private RelativeLayout layoutNoDataRoot;
    private TextView tvNoData;

    private SpringView xt_voucher_spring;

    private final PagingHelper paging = PagingHelper.create();
    private final CouponListAdapter adapter = new CouponListAdapter();
    /**
     * Set in initData from the arguments; getCouponList sends its mode field, so loading needs
     * initData to have run first.
     */
    private TicketType type;

    /**
     * Stays Default until the first pull or load-more. In the callbacks, Default and Refresh both
     * count as a fresh load, and only LoadMore does not.
     */
    private ViewRefreshState viewRefreshState = ViewRefreshState.Default;

    /**
     * Posts one page request for the current type and state. Every outcome, including the no-token
     * branch, calls onFinishFreshAndLoad, so any running refresh or load-more on the spring view
     * is closed.
     */
    private void getCouponList() {
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            xt_voucher_spring.onFinishFreshAndLoad();
            ToastHelper.show("请先登录");
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("token", token);
            params.put("type", String.valueOf(type.mode));
            // The page number is taken from the paging helper for the current state rather than
            // kept in this class.
            params.put("page", String.valueOf(paging.getCurrentPage(viewRefreshState)));
            ClientRequest.with()
                    .post(HostConstants.getMyCoupon, params, new Callback.PrepareCallback<String, ResultBody<List<CouponList>>>() {

                        @Override
                        public void onSuccess(ResultBody<List<CouponList>> result) {
                            xt_voucher_spring.onFinishFreshAndLoad();
                            if (result.getCode() == ResultBody.SUCCESS) {
                                List<CouponList> list = result.getData();
                                // Example: after onLoadmore, isRefresh is false, so the adapter
                                // gets false and the visibility check below is skipped. After
                                // onRefresh or the first load, isRefresh is true.
                                boolean isRefresh = viewRefreshState != ViewRefreshState.LoadMore;
                                adapter.setDataChanged(list, isRefresh);
                                if (isRefresh) {
                                    // Visibility is switched only on a fresh load, so an empty
                                    // load-more page leaves the current rows on screen.
                                    if (!list.isEmpty()) {
                                        xt_voucher_spring.setVisibility(View.VISIBLE);
                                        layoutNoDataRoot.setVisibility(View.GONE);
                                    } else {
                                        xt_voucher_spring.setVisibility(View.GONE);
                                        layoutNoDataRoot.setVisibility(View.VISIBLE);
                                        tvNoData.setText("暂无可用优惠券");
                                    }
                                }
                            }
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException cex) {
                            xt_voucher_spring.onFinishFreshAndLoad();
                            LogHelper.e(cex.getMessage());
                            // A failed load-more keeps the rows already shown, while a failed
                            // fresh load hides the list and shows the no-data layout with its
                            // message set.
                            if (viewRefreshState != ViewRefreshState.LoadMore) {
                                xt_voucher_spring.setVisibility(View.GONE);
                                layoutNoDataRoot.setVisibility(View.VISIBLE);
                                tvNoData.setText("网络异常");
                            }
                        }

                        @Override
                        public void onFinished() {

                        }

                        @Override
                        public void onError(Throwable ex, boolean isOnCallback) {
                            xt_voucher_spring.onFinishFreshAndLoad();
                            LogHelper.e(ex.getMessage());
                            // Same rule as for cancellation: the list is hidden only when the
                            // failed request was not a load-more.
                            if (viewRefreshState != ViewRefreshState.LoadMore) {
                                xt_voucher_spring.setVisibility(View.GONE);
                                layoutNoDataRoot.setVisibility(View.VISIBLE);
                                tvNoData.setText("网络异常");
                            }
                        }

                        @Override
                        public ResultBody<List<CouponList>> prepare(String origin) throws Throwable {
                            // Parsing of the response body is left to CouponList.format.
                            return CouponList.format(origin);
                        }
                    });
        }
    }

    /**
     * Creates a page for type, storing its enum name in the arguments so that initData can restore
     * it with valueOf.
     */
    public static CouponTypeListFragment getDefault(TicketType type) {
        Bundle data = new Bundle();
        data.putString(EXTRA_COUPON_TYPE, type.name());
        CouponTypeListFragment fragment = new CouponTypeListFragment();
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_coupon_type_list";
    }

    @Override
    protected void initData() {
        // With no arguments or no stored key, the type falls back to UNUSED. A stored name that is
        // not a TicketType constant makes valueOf throw IllegalArgumentException.
        type = TicketType.valueOf((getArguments() != null ? getArguments() : Bundle.EMPTY).getString(EXTRA_COUPON_TYPE, TicketType.UNUSED.name()));
        adapter.setType(type);
        getCouponList();
    }

    @Override
    protected void initView(View view) {
        layoutNoDataRoot = findViewById(view, "xt_layout_no_data_root");
        tvNoData = findViewById(view, "xt_tv_no_data");
        xt_voucher_spring = findViewById(view, "xt_voucher_spring");
        // This fragment receives onRefresh and onLoadmore from the spring view.
        xt_voucher_spring.setListener(this);
        xt_voucher_spring.setType(SpringView.Type.FOLLOW);
        xt_voucher_spring.setHeader(new SimpleHeader(getActivity()));
        xt_voucher_spring.setFooter(new SimpleFooter(getActivity()));

        ListView voucherListView = findViewById(view, "xt_voucher_list");
        voucherListView.setAdapter(adapter);
    }

    @Override
    public void onRefresh() {
        viewRefreshState = ViewRefreshState.Refresh;
        getCouponList();
    }

    @Override
    public void onLoadmore() {
        viewRefreshState = ViewRefreshState.LoadMore;
        getCouponList();
    }

}
