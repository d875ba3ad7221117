/*
 * Shows the tickets screen. It has a toolbar whose back arrow runs an optional callback, and a
 * two-page pager holding CouponListFragment and VoucherListFragment under two tab labels. initView
 * binds the views and registers the page listener, and initData attaches the adapter and styles
 * the first tab. Clicks and swipes both go through setTabSelected to keep the labels and the pager
 * in step.
 */
package com.ixtalor.sdk.ui.ticket;

import android.app.Fragment;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.widget.MaterialToolBar;
import com.ixtalor.core.widget.viewpager.FragmentPageAdapter;
import com.ixtalor.core.widget.viewpager.OnFragmentResult;
import com.ixtalor.core.widget.viewpager.ViewPager;

/**
 * Ticket page with coupon and voucher tabs.
 */
public class TicketListFragment extends BaseFragment {

    private TextView couponTab;
    private TextView voucherTab;

    /**
     * Optional; when it is null, the toolbar's navigation click does nothing.
     */
    private Runnable onBackCallback;
    private ViewPager viewPager;

    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }

    /**
     * The page order here (0 coupons, 1 vouchers) must match the indices that the tab handlers
     * pass to setTabSelected.
     */
    private FragmentPageAdapter createAdapter() {
        FragmentPageAdapter adapter = new FragmentPageAdapter(getChildFragmentManager());

        adapter.setDataChanged(new OnFragmentResult() {
            @Override
            public Fragment createFragment() {
                return new CouponListFragment();
            }

            @Override
            public String createTitle() {
                return "优惠券";
            }
        }, new OnFragmentResult() {
            @Override
            public Fragment createFragment() {
                return new VoucherListFragment();
            }

            @Override
            public String createTitle() {
                return "代金券";
            }
        });

        return adapter;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_ticket_list";
    }

    @Override
    protected void initData() {
        FragmentPageAdapter adapter = createAdapter();
        viewPager.setAdapter(adapter);
        // The offscreen limit equals the page count, two here, so the other page never falls
        // outside it.
        viewPager.setOffscreenPageLimit(adapter.getCount());
        // Styles the first tab to match the pager's starting page; it passes false because the
        // pager is already there.
        setTabSelected(0, false);
    }

    @Override
    protected void initView(View view) {
        MaterialToolBar bar = findViewById(view, "ticket_list_toolbar");
        bar.setTitleSize(16);
        bar.setTitle("我的卡券");
        bar.setTitleCentered(false);
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onBackCallback != null) {
                    onBackCallback.run();
                }
            }
        });

        couponTab = findViewById(view, "ticket_list_coupon");
        couponTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTabSelected(0, true);
            }
        });
        voucherTab = findViewById(view, "ticket_list_voucher");
        voucherTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTabSelected(1, true);
            }
        });
        viewPager = findViewById(view, "ticket_list_view_pager");
        // The listener passes false because the pager has already moved; passing true would set
        // the same page again.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setTabSelected(position, false);
            }
        });
    }

    /**
     * The selected tab gets 16dip and the other gets 12dip, and isScroll moves the pager without
     * animation. A position other than 0 or 1 changes no styling.
     */
    private void setTabSelected(int position, boolean isScroll) {
        switch (position) {
            case 0:
                couponTab.setSelected(true);
                couponTab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                voucherTab.setSelected(false);
                voucherTab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                break;
            case 1:
                couponTab.setSelected(false);
                couponTab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                voucherTab.setSelected(true);
                voucherTab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                break;
        }
        if (isScroll) {
            viewPager.setCurrentItem(position, false);
        }
    }

}
