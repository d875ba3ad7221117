/*
 * Shows the gift center screen, with a "usable" tab and an "expired" tab, each backed by a child
 * fragment in a ViewPager. initView binds the toolbar, the tab labels and their count labels, and
 * the pager. initData relies on those views, so it must run after initView. initData requests the
 * gift counts and attaches the two-page adapter. Tab clicks move the pager, and page changes
 * restyle the tabs without moving the pager again, so the two stay in sync. Back navigation is
 * passed to an optional Runnable supplied by the host.
 */
package com.ixtalor.sdk.ui.gift;

import android.app.Fragment;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.widget.MaterialToolBar;
import com.ixtalor.core.widget.viewpager.FragmentPageAdapter;
import com.ixtalor.core.widget.viewpager.OnFragmentResult;
import com.ixtalor.core.widget.viewpager.ViewPager;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 我的礼包
 */

public class GiftCenterFragment extends BaseFragment {

    private TextView tvUsedTab;
    /**
     * Count labels are left empty until a successful count response fills them.
     */
    private TextView tvUsedCount;
    private TextView tvExpiredTab;
    private TextView tvExpiredCount;
    private ViewPager viewPager;
    /**
     * Run when the toolbar navigation is tapped. While it is null, the tap does nothing.
     */
    private Runnable onBackCallback;

    /**
     * Page order matters: index 0 is the usable list and index 1 is the expired list.
     * setTabSelected and onPageSelected both assume this order.
     */
    private FragmentPageAdapter createAdapter() {
        return new FragmentPageAdapter(getChildFragmentManager())
                .setDataChanged(new OnFragmentResult() {
                    @Override
                    public Fragment createFragment() {
                        return new MyGiftBeUsedFragment();
                    }

                    @Override
                    public String createTitle() {
                        return "可使用";
                    }
                }, new OnFragmentResult() {
                    @Override
                    public Fragment createFragment() {
                        return new MyGiftExpiredFragment();
                    }

                    @Override
                    public String createTitle() {
                        return "已过期";
                    }
                });
    }

    /**
     * Without a token only a toast is shown and no request is sent, so both count labels stay
     * empty.
     */
    private void getGiftCount() {
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        // prepare turns the raw response text into a ResultBody, and onSuccess then receives that
        // parsed result.
        ClientRequest.with().post(HostConstants.getMyGiftTotal, params, new Callback.PrepareCallback<String, ResultBody<Pair<Integer, Integer>>>() {

            @Override
            public ResultBody<Pair<Integer, Integer>> prepare(String str) throws Throwable {

                JSONObject object = new JSONObject(str);
                int code = object.optInt("code");
                String msg = object.optString("msg");
                ResultBody<Pair<Integer, Integer>> resultBody;
                // When "data" is absent or is not an object, the result is built without a
                // payload.
                if (object.has("data") && object.optJSONObject("data") != null) {
                    JSONObject data = object.optJSONObject("data");
                    // The first value of the pair comes from not_total and the second from
                    // use_total. optInt yields 0 for a missing key.
                    int used = data != null ? data.optInt("not_total") : 0;
                    int expired = data != null ? data.optInt("use_total") : 0;
                    resultBody = ResultBody.create(Pair.create(used, expired), code, msg);
                } else {
                    resultBody = ResultBody.create(code, msg);
                }
                return resultBody;
            }

            @Override
            public void onSuccess(ResultBody<Pair<Integer, Integer>> result) {
                // Labels are updated only for the success code. Any other code leaves them
                // unchanged.
                if (result.getCode() == ResultBody.SUCCESS) {
                    int pairUsed = result.getData().first;
                    int pairExpired = result.getData().second;
                    // A zero count shows nothing, while a count of 3 shows "(3)".
                    tvUsedCount.setText(pairUsed > 0 ? "(" + pairUsed + ")" : "");
                    tvExpiredCount.setText(pairExpired > 0 ? "(" + pairExpired + ")" : "");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Errors and cancellations are only logged, so the labels keep whatever they last
                // showed.
                LogHelper.e(ex.getMessage());
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                LogHelper.e(cex.getMessage());
            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * The selected tab is drawn at 16dip and the other at 12dip. isSwitch is false when the pager
     * already shows the page. The jump runs without smooth scrolling.
     */
    private void setTabSelected(boolean isUsed, boolean isSwitch) {
        tvUsedTab.setSelected(isUsed);
        tvExpiredTab.setSelected(!isUsed);
        tvUsedTab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isUsed ? 16 : 12);
        tvExpiredTab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isUsed ? 12 : 16);
        if (isSwitch) {
            viewPager.setCurrentItem(isUsed ? 0 : 1, false);
        }
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_gift_center";
    }

    @Override
    protected void initView(View contentView) {
        MaterialToolBar toolbar = findViewById(contentView, "gift_center_toolbar");
        toolbar.setTitleSize(16);
        // The toolbar title size is set to 16 and the title is not centred.
        toolbar.setTitleCentered(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onBackCallback != null) {
                    onBackCallback.run();
                }
            }
        });
        tvUsedTab = findViewById(contentView, "gift_center_used");
        tvUsedCount = findViewById(contentView, "gift_center_used_count");
        tvUsedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking a tab passes isSwitch true so the pager follows the tab.
                setTabSelected(true, true);
            }
        });
        tvExpiredTab = findViewById(contentView, "gift_center_expired");
        tvExpiredCount = findViewById(contentView, "gift_center_expired_count");
        tvExpiredTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTabSelected(false, true);
            }
        });
        viewPager = findViewById(contentView, "gift_center_view_pager");
    }

    @Override
    protected void initData() {
        getGiftCount();
        FragmentPageAdapter adapter = createAdapter();
        viewPager.setAdapter(adapter);
        // The limit equals the page count, 2, so both gift lists fall within the offscreen range.
        viewPager.setOffscreenPageLimit(adapter.getCount());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Position 0 maps to the usable tab. isSwitch is false because the pager has
                // already moved.
                setTabSelected(position == 0, false);
            }
        });
    }

    /**
     * The callback is read at click time, so a later call replaces the earlier one.
     */
    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }
}
