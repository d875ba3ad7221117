/*
 * Shows the coupon screen. It holds a pager of three CouponTypeListFragment pages (unused, used
 * and expired) under three tab labels, plus a badge with the unused count fetched from the server.
 * initView binds the views and wires the tab clicks, and initData then requests the count and
 * attaches the adapter, so initData relies on initView having run first. Tab clicks and page
 * swipes both go through setTabSelected, which keeps the label styling in step with the pager
 * position.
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
 * Coupon page with unused, used and expired tabs.
 */
public class CouponListFragment extends BaseFragment {

    /**
     * Tab labels; positions 0, 1 and 2 in setTabSelected refer to these in this order, which must
     * match the page order built in createAdapter.
     */
    private TextView unusedTab;
    private TextView usedTab;
    private TextView expiredTab;

    /**
     * Badge next to the unused tab; it is written only from a successful count response and is
     * left blank when the count is zero or below.
     */
    private TextView unusedCount;

    private ViewPager viewPager;

    /**
     * Builds the pager adapter from three page factories. The order given here fixes the page
     * indices (0 unused, 1 used, 2 expired) that the tab handlers and setTabSelected rely on. Each
     * factory makes a new list fragment through getDefault, which stores the ticket type in the
     * fragment arguments.
     */
    private FragmentPageAdapter createAdapter() {
        FragmentPageAdapter adapter = new FragmentPageAdapter(getChildFragmentManager());

        adapter.setDataChanged(new OnFragmentResult() {
            @Override
            public Fragment createFragment() {
                return CouponTypeListFragment.getDefault(TicketType.UNUSED);
            }

            @Override
            public String createTitle() {
                return "未使用";
            }
        }, new OnFragmentResult() {
            @Override
            public Fragment createFragment() {
                return CouponTypeListFragment.getDefault(TicketType.USED);
            }

            @Override
            public String createTitle() {
                return "已使用";
            }
        }, new OnFragmentResult() {
            @Override
            public Fragment createFragment() {
                return CouponTypeListFragment.getDefault(TicketType.EXPIRED);
            }

            @Override
            public String createTitle() {
                return "已过期";
            }
        });

        return adapter;
    }

    /**
     * Fetches the three coupon totals for the logged-in account and shows the unused one in the
     * badge. With no stored token it only shows a toast and sends nothing, so the badge keeps its
     * layout text. Failures and cancellations are only logged and leave the badge unchanged.
     */
    private void getCouponCount() {
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("token", token);
            ClientRequest.with()
                    .post(HostConstants.getMyCouponNumber, params, new Callback.PrepareCallback<String, ResultBody<TripleBody<Integer, Integer, Integer>>>() {

                        @Override
                        public void onSuccess(ResultBody<TripleBody<Integer, Integer, Integer>> result) {
                            // Only a success code touches the badge; any other code is ignored
                            // silently.
                            if (result.getCode() == ResultBody.SUCCESS) {
                                int notTotal = result.getData().first;
                                // Example: a not_total of 3 shows "(3)", while 0 clears the badge
                                // to an empty string.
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

                        // Turns the raw response text into a result before onSuccess sees it; a
                        // body that is not valid JSON makes the JSONObject constructor throw out
                        // of prepare.
                        @Override
                        public ResultBody<TripleBody<Integer, Integer, Integer>> prepare(String origin) throws Throwable {
                            final JSONObject response = new JSONObject(origin);
                            int code = response.optInt("code");
                            String message = response.optString("msg");
                            ResultBody<TripleBody<Integer, Integer, Integer>> result;
                            // When data is missing or is not a JSON object, the result carries
                            // only the code and message, with no totals.
                            if (!response.has("data") || response.optJSONObject("data") == null) {
                                result = ResultBody.create(code, message);
                            } else {
                                JSONObject dataObject = response.optJSONObject("data");
                                // optInt yields 0 for any absent or non-numeric field, so data
                                // {"not_total":3} becomes the totals 3, 0, 0.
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
        return "xt_fragment_coupon_list";
    }

    @Override
    protected void initData() {
        // Starts the badge count request; the pager setup below does not depend on its result.
        getCouponCount();

        FragmentPageAdapter adapter = createAdapter();
        viewPager.setAdapter(adapter);
        // The offscreen limit equals the page count, three here, so no page lies further than the
        // limit from the current one.
        viewPager.setOffscreenPageLimit(adapter.getCount());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Passes false because the pager has already moved; true would call setCurrentItem
                // again for the page just selected.
                setTabSelected(position, false);
            }
        });
    }

    @Override
    protected void initView(View view) {
        unusedTab = findViewById(view, "xt_tv_unused");
        // Marks the first tab selected at start to match the pager's first page; its text size
        // stays as the layout sets it until setTabSelected first runs.
        unusedTab.setSelected(true);

        usedTab = findViewById(view, "xt_tv_used");
        expiredTab = findViewById(view, "xt_tv_expired");

        unusedCount = findViewById(view, "xt_tv_unused_count");

        unusedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks pass true so the pager jumps to the tab's page.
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

        viewPager = findViewById(view, "coupon_list_view_pager");
    }

    /**
     * Styles the tab at position as selected at 14dip and the other two at 12dip. A position
     * outside 0 to 2 changes no styling, though with isScroll true it is still passed to
     * setCurrentItem.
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
            // The second argument, false, switches pages without a smooth-scroll animation.
            viewPager.setCurrentItem(position, false);
        }
    }

}
