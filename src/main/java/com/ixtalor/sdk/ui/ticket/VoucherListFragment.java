/*
 * Shows the voucher screen. It holds three VoucherTypeListFragment pages for unused, used and
 * expired vouchers behind three tab labels, plus a badge showing how many vouchers are unused.
 * initView binds the views and tab clicks, and initData requests the count and then attaches the
 * adapter, so it depends on viewPager being set by initView. setTabSelected is the one place where
 * tab styling changes; it is called from clicks with a pager jump and from swipes without one.
 */
package com.ixtalor.sdk.ui.ticket;

import android.app.Fragment;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.widget.viewpager.FragmentPageAdapter;
import com.ixtalor.core.widget.viewpager.OnFragmentResult;
import com.ixtalor.core.widget.viewpager.ViewPager;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.TicketType;
import com.ixtalor.sdk.data.model.TripleBody;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Voucher page with unused, used and expired tabs.
 */
public class VoucherListFragment extends BaseFragment {

    /**
     * Indices 0, 1 and 2 in setTabSelected refer to these labels in this order, matching the
     * adapter's page order.
     */
    private TextView unusedTab;
    private TextView usedTab;
    private TextView expiredTab;

    /**
     * Filled only from a successful count response; it is empty for a zero or negative unused
     * total.
     */
    private TextView unusedCount;

    private ViewPager viewPager;

    /**
     * Page factories in the order unused, used, expired; each creates a fresh
     * VoucherTypeListFragment carrying its ticket type in the arguments. Reordering them would put
     * the pages out of step with the tab indices.
     */
    private FragmentPageAdapter createAdapter() {
        FragmentPageAdapter adapter = new FragmentPageAdapter(getChildFragmentManager());

        adapter.setDataChanged(new OnFragmentResult() {
            @Override
            public Fragment createFragment() {
                return VoucherTypeListFragment.getDefault(TicketType.UNUSED);
            }

            @Override
            public String createTitle() {
                return "未使用";
            }
        }, new OnFragmentResult() {
            @Override
            public Fragment createFragment() {
                return VoucherTypeListFragment.getDefault(TicketType.USED);
            }

            @Override
            public String createTitle() {
                return "已使用";
            }
        }, new OnFragmentResult() {
            @Override
            public Fragment createFragment() {
                return VoucherTypeListFragment.getDefault(TicketType.EXPIRED);
            }

            @Override
            public String createTitle() {
                return "已过期";
            }
        });

        return adapter;
    }

    /**
     * Posts the account token to the voucher count endpoint and writes the unused total into the
     * badge. Without a token, only a toast appears and no request goes out. Errors and
     * cancellations are only logged, leaving the badge as it was.
     */
    private void getVoucherCount() {
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("token", token);
            ClientRequest.with()
                    .post(HostConstants.getMyVoucherNumber, params, new Callback.PrepareCallback<String, ResultBody<TripleBody<Integer, Integer, Integer>>>() {

                        @Override
                        public void onSuccess(ResultBody<TripleBody<Integer, Integer, Integer>> result) {
                            // Any other code leaves the badge untouched.
                            if (result.getCode() == ResultBody.SUCCESS) {
                                int notTotal = result.getData().first;
                                // Example: an unused total of 12 shows "(12)", while a total of 0
                                // shows nothing.
                                unusedCount.setText(notTotal > 0 ? String.format("(%s)", notTotal) : "");
                            }
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException cex) {
                            LogHelper.e(cex.getMessage());
                        }

                        @Override
                        public void onFinished() {

                        }

                        @Override
                        public void onError(Throwable ex, boolean isOnCallback) {
                            LogHelper.e(ex.getMessage());
                        }

                        // Converts the raw body to a result before onSuccess runs; invalid JSON
                        // makes the JSONObject constructor throw out of prepare.
                        @Override
                        public ResultBody<TripleBody<Integer, Integer, Integer>> prepare(String origin) throws Throwable {
                            final JSONObject response = new JSONObject(origin);
                            int code = response.optInt("code");
                            String message = response.optString("msg");
                            ResultBody<TripleBody<Integer, Integer, Integer>> result;
                            // A missing or non-object data field yields a result with just the
                            // code and message.
                            if (!response.has("data") || response.optJSONObject("data") == null) {
                                result = ResultBody.create(code, message);
                            } else {
                                JSONObject dataObject = response.optJSONObject("data");
                                // optInt turns a missing or non-numeric total into 0; for
                                // instance, data {"use_total":2} gives the triple 0, 2, 0.
                                int notTotal = dataObject != null ? dataObject.optInt("not_total") : 0;
                                int useTotal = dataObject != null ? dataObject.optInt("use_total") : 0;
                                int expireTotal = dataObject != null ? dataObject.optInt("expire_total") : 0;
                                result = ResultBody.create(
                                        TripleBody.create(
                                                notTotal,
                                                useTotal,
                                                expireTotal
                                        ),
                                        code,
                                        message
                                );
                            }
                            return result;
                        }
                    });
        }
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_voucher_list";
    }

    @Override
    protected void initData() {
        // Load the voucher counts for the tab badge
        getVoucherCount();

        FragmentPageAdapter adapter = createAdapter();
        viewPager.setAdapter(adapter);
        // The offscreen limit is the page count, three, so every page stays within it.
        viewPager.setOffscreenPageLimit(adapter.getCount());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Swipes pass false since the pager is already on this page.
                setTabSelected(position, false);
            }
        });
    }

    @Override
    protected void initView(View view) {
        unusedTab = findViewById(view, "voucher_list_unused");
        // The first tab starts selected to match page 0; its size is not set until setTabSelected
        // first runs.
        unusedTab.setSelected(true);

        usedTab = findViewById(view, "voucher_list_used");
        expiredTab = findViewById(view, "voucher_list_expired");

        unusedCount = findViewById(view, "voucher_list_unused_count");

        unusedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click selects the tab and jumps the pager straight to its page.
                setTabSelected(0, true);
            }
        });

        usedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTabSelected(1, true);
            }
        });

        expiredTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTabSelected(2, true);
            }
        });

        viewPager = findViewById(view, "voucher_list_view_pager");
    }

    /**
     * Gives the tab at position the selected state at 14dip and the other two 12dip, and with
     * isScroll jumps the pager there without animation. Positions other than 0 to 2 leave the
     * styling as it is.
     */
    private void setTabSelected(int position, boolean isScroll) {
        switch (position) {
            case 0:
                unusedTab.setSelected(true);
                unusedTab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

                usedTab.setSelected(false);
                usedTab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

                expiredTab.setSelected(false);
                expiredTab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                break;
            case 1:
                unusedTab.setSelected(false);
                unusedTab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

                usedTab.setSelected(true);
                usedTab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

                expiredTab.setSelected(false);
                expiredTab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                break;
            case 2:
                unusedTab.setSelected(false);
                unusedTab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

                usedTab.setSelected(false);
                usedTab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

                expiredTab.setSelected(true);
                expiredTab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                break;
        }
        if (isScroll) {
            viewPager.setCurrentItem(position, false);
        }
    }

}
