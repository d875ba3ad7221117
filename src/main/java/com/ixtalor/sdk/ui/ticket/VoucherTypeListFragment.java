/*
 * Shows a paged list of the user's vouchers for one TicketType and keeps it in step with
 * pull-to-refresh and load-more gestures. getDefault stores the type in the arguments, and
 * initData reads it back, passes it to the adapter and starts the first request. initView wires up
 * the SpringView and the ListView. Every request goes through getVoucherList, which asks the
 * shared PagingHelper for a page number based on the current viewRefreshState. The callbacks read
 * that same field to decide whether results replace or extend the adapter's rows and whether the
 * empty-state panel may change.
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
import com.ixtalor.sdk.data.model.TicketType;
import com.ixtalor.sdk.data.model.VoucherList;
import com.ixtalor.sdk.ui.ticket.adapter.VoucherListAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VoucherTypeListFragment extends BaseFragment implements SpringView.OnFreshListener {
    private static final String EXTRA_VOUCHER_TYPE = "voucher_type";
    private RelativeLayout layoutNoDataRoot;
    private TextView tvNoData;
    /**
     * Records the gesture that started the latest request. It stays Default until the first pull,
     * and the callbacks treat every value other than LoadMore as a fresh first-page load.
     */
    private ViewRefreshState viewRefreshState = ViewRefreshState.Default;
    private final PagingHelper paging = PagingHelper.create();
    private final VoucherListAdapter adapter = new VoucherListAdapter();
    private TicketType type;
    private SpringView xt_voucher_spring;

    /**
     * The type is stored by its enum name so it fits in the arguments Bundle; initData turns it
     * back into a TicketType with valueOf.
     */
    public static VoucherTypeListFragment getDefault(TicketType type) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_VOUCHER_TYPE, type.name());
        VoucherTypeListFragment fragment = new VoucherTypeListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_voucher_type_list";
    }

    @Override
    protected void initData() {
        // When there are no arguments, Bundle.EMPTY makes the lookup fall back to UNUSED instead
        // of failing on null.
        Bundle bundle = getArguments() != null ? getArguments() : Bundle.EMPTY;
        String typeName = bundle.getString(EXTRA_VOUCHER_TYPE, TicketType.UNUSED.name());
        // valueOf throws IllegalArgumentException if the stored name matches no TicketType
        // constant.
        type = TicketType.valueOf(typeName);
        adapter.setType(type);
        // Relies on initView having already set xt_voucher_spring, because getVoucherList uses it
        // on every path, including the not-logged-in one.
        getVoucherList();
    }

    @Override
    protected void initView(View container) {
        // 空数据
        layoutNoDataRoot = findViewById(container, "xt_layout_no_data_root");
        tvNoData = findViewById(container, "xt_tv_no_data");
        // 刷新控件
        xt_voucher_spring = findViewById(container, "xt_voucher_spring");
        // This fragment receives onRefresh and onLoadmore. Each one only sets viewRefreshState and
        // then calls getVoucherList.
        xt_voucher_spring.setListener(this);
        xt_voucher_spring.setType(SpringView.Type.FOLLOW);
        xt_voucher_spring.setHeader(new SimpleHeader(getActivity()));
        xt_voucher_spring.setFooter(new SimpleFooter(getActivity()));
        ListView xt_voucher_list = findViewById(container, "xt_voucher_list");
        xt_voucher_list.setAdapter(adapter);
    }

    /**
     * 描述：加载更多
     */
    @Override
    public void onLoadmore() {
        viewRefreshState = ViewRefreshState.LoadMore;
        getVoucherList();
    }

    /**
     * 描述：列表刷新
     */
    @Override
    public void onRefresh() {
        viewRefreshState = ViewRefreshState.Refresh;
        getVoucherList();
    }

    /**
     * Posts the token, the type mode and the page number to the voucher endpoint. Every callback
     * stops the spinner first, so a gesture never stays stuck spinning.
     */
    private void getVoucherList() {
        AccountManager accountManager = AccountManager.with();
        String token = accountManager.getToken();
        // Without a token no request is sent: the spinner stops, a "please log in first" toast
        // appears, and the list stays as it was.
        if (TextHelper.isEmpty(token)) {
            xt_voucher_spring.onFinishFreshAndLoad();
            ToastHelper.show("请先登录");
        } else {
            Map<String, String> keyValues = new HashMap<>();
            keyValues.put("token", token);
            keyValues.put("type", String.valueOf(type.mode));
            // The page number comes from the PagingHelper for the current gesture, so
            // viewRefreshState must be set before this call, as onRefresh and onLoadmore do.
            keyValues.put("page", String.valueOf(paging.getCurrentPage(viewRefreshState)));
            ClientRequest.with().post(HostConstants.getMyVoucher, keyValues, new Callback.PrepareCallback<String, ResultBody<List<VoucherList>>>() {
                @Override
                public ResultBody<List<VoucherList>> prepare(String rawContent) throws Throwable {
                    // Parsing happens here, so onSuccess receives an already typed ResultBody.
                    return VoucherList.format(rawContent);
                }

                @Override
                public void onSuccess(ResultBody<List<VoucherList>> result) {
                    xt_voucher_spring.onFinishFreshAndLoad();
                    // Only SUCCESS changes the list. Any other code just stops the spinner and
                    // leaves the rows and the empty-state views unchanged.
                    switch (result.getCode()) {
                        case ResultBody.SUCCESS:
                            List<VoucherList> data = result.getData();
                            // Example: a Refresh that returns 0 items gives replace true, so the
                            // adapter is emptied and the spring view is hidden in favour of the
                            // "no coupons available" panel. The same empty page after LoadMore
                            // appends nothing and keeps the list visible.
                            boolean replace = viewRefreshState != ViewRefreshState.LoadMore;
                            adapter.setDataChanged(data, replace);
                            if (replace) {
                                // data is dereferenced here and in the adapter, so a SUCCESS body
                                // must carry a non-null list.
                                if (!data.isEmpty()) {
                                    xt_voucher_spring.setVisibility(View.VISIBLE);
                                    layoutNoDataRoot.setVisibility(View.GONE);
                                } else {
                                    xt_voucher_spring.setVisibility(View.GONE);
                                    layoutNoDataRoot.setVisibility(View.VISIBLE);
                                    tvNoData.setText("暂无可用优惠券");
                                }
                            }
                            break;
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    xt_voucher_spring.onFinishFreshAndLoad();
                    LogHelper.e(ex.getMessage());
                    // A failed load-more keeps the rows already shown. Only a failed first-page
                    // load or refresh swaps the list for the "network error" panel.
                    boolean refreshData = viewRefreshState != ViewRefreshState.LoadMore;
                    if (refreshData) {
                        xt_voucher_spring.setVisibility(View.GONE);
                        layoutNoDataRoot.setVisibility(View.VISIBLE);
                        tvNoData.setText("网络异常");
                    }
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    // Cancellation is handled exactly like an error.
                    xt_voucher_spring.onFinishFreshAndLoad();
                    LogHelper.e(cex.getMessage());
                    boolean refreshData = viewRefreshState != ViewRefreshState.LoadMore;
                    if (refreshData) {
                        xt_voucher_spring.setVisibility(View.GONE);
                        layoutNoDataRoot.setVisibility(View.VISIBLE);
                        tvNoData.setText("网络异常");
                    }
                }

                @Override
                public void onFinished() {

                }
            });
        }

    }

}
