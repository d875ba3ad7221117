/*
 * Shows a game's offers as four tabs (coupons, gifts, activities, trades) in a ViewPager, with an
 * overlay container above it for detail and rebate pages. initView binds the tab row, pager and
 * container by resource name, and initData then wires callbacks into the two list fragments kept
 * as fields, installs the adapter and requests the tab counts, so it relies on the views already
 * being bound. A tab click calls setTabSelected with a page switch, while a swipe calls it without
 * one. Detail and rebate pages are committed into containerView. Claimed coupons and gifts are
 * forwarded to onMenuRefreshCallback so the menu badge can refresh.
 */
package com.ixtalor.sdk.ui.game;

import android.app.Fragment;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.ixtalor.sdk.data.model.GameActivityList;
import com.ixtalor.sdk.data.model.GameDiscountCount;
import com.ixtalor.sdk.data.model.GameGiftList;
import com.ixtalor.sdk.ui.menu.callback.OnMenuRefreshCallback;
import com.ixtalor.sdk.ui.rebate.RebateApplyFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * 游戏折扣页面
 */
public class GameDiscountFragment extends BaseFragment implements View.OnClickListener {

    /** 优惠券选项卡 */
    private RelativeLayout gameDiscountTab;
    private TextView gameDiscountTabText;
    /**
     * Red dot on the coupon tab, shown by refreshTabMsgCount while unclaimed coupons remain.
     */
    private ImageView gameDiscountTabTips;
    /** 礼包选项卡 */
    private LinearLayout gameGiftTab;
    private TextView gameGiftTabText;
    /**
     * Shows the gift total as "(n)", or an empty string when the total is zero.
     */
    private TextView gameGiftTabCount;
    private ImageView gameGiftTabTips;
    /** 活动选项卡 */
    private LinearLayout gameActiveTab;
    private TextView gameActiveTabText;

    /** 交易选项卡 */
    private LinearLayout gameTradeTab;
    private TextView gameTradeTabText;
    /**
     * Shows the trade total as "(n)", or an empty string when the total is zero.
     */
    private TextView gameTradeTabCount;

    /**
     * Pages are in the order coupon 0, gift 1, activity 2, trade 3, and this order must match the
     * indices in onClick and setTabSelected.
     */
    private ViewPager viewPager;

    /**
     * Overlay that holds the detail and rebate fragments. Visibility switches between VISIBLE
     * while a page is open and GONE after its back callback runs.
     */
    private FrameLayout containerView;

    /**
     * Created once and returned by the adapter as the same instances, so callbacks attached in
     * initData and gift status updates from the detail page reach the page actually shown.
     */
    private final GameGiftListFragment gameGiftListFragment = new GameGiftListFragment();
    private final GameActivityListFragment gameActivityListFragment = new GameActivityListFragment();

    /** 菜单刷新回调 */
    private OnMenuRefreshCallback onMenuRefreshCallback;

    /**
     * Returns this for chaining. While the value is null, every badge-refresh call in this class
     * is skipped.
     */
    public GameDiscountFragment setOnMenuRefreshCallback(OnMenuRefreshCallback onMenuRefreshCallback) {
        this.onMenuRefreshCallback = onMenuRefreshCallback;
        return this;
    }

    /**
     * Builds the adapter from four page factories in tab order.
     */
    private FragmentPageAdapter createAdapter() {
        FragmentPageAdapter adapter = new FragmentPageAdapter(getChildFragmentManager());

        adapter.setDataChanged(new OnFragmentResult() {
            @Override
            public Fragment createFragment() {
                // A fresh coupon list is built on each call, and its claim callback only forwards
                // to the menu badge refresh.
                GameDiscountListFragment gameDiscountListFragment = new GameDiscountListFragment();
                gameDiscountListFragment.setOnReceiveDiscountCallback(new Runnable() {
                    @Override
                    public void run() {
                        if (onMenuRefreshCallback != null) {
                            onMenuRefreshCallback.onMenuRefreshBadge();
                        }
                    }
                });
                return gameDiscountListFragment;
            }

            @Override
            public String createTitle() {
                return "优惠";
            }
        }, new OnFragmentResult() {
            @Override
            public Fragment createFragment() {
                return gameGiftListFragment;
            }
            @Override
            public String createTitle() {
                return "礼包";
            }
        }, new OnFragmentResult() {
            @Override
            public Fragment createFragment() {
                return gameActivityListFragment;
            }

            @Override
            public String createTitle() {
                return "活动";
            }
        }, new OnFragmentResult() {
            @Override
            public Fragment createFragment() {
                // Unlike the gift and activity pages, the trade page is a new instance on each
                // call, with no callbacks attached.
                return new GameTradeListFragment();
            }

            @Override
            public String createTitle() {
                return "交易";
            }
        });

        return adapter;
    }

    /**
     * 刷新标签消息
     */
    private void refreshTabMsgCount() {
        // Without a token it only shows a login toast, sends no request and leaves all tab
        // indicators as they are.
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }

        Map<String, String> map = new HashMap<>();
        map.put("token", token);
        ClientRequest.with().post(HostConstants.getGameCount, map, new Callback.PrepareCallback<String, ResultBody<GameDiscountCount>>() {
            @Override
            public ResultBody<GameDiscountCount> prepare(String result) throws Throwable {
                return GameDiscountCount.format(result);
            }

            @Override
            public void onSuccess(ResultBody<GameDiscountCount> result) {
                // Codes other than SUCCESS leave the tab indicators unchanged.
                if (result.getCode() == ResultBody.SUCCESS) {
                    GameDiscountCount gameDiscountCount = result.getData();
                    // For example, a coupon total of 5 with 3 claimed gives 2 > 0, so the dot
                    // shows. With 5 of 5 claimed the result is 0 and the dot is hidden.
                    boolean showRedPoint = gameDiscountCount.getCouponTotal() - gameDiscountCount.getCouponAlreadyTotal() > 0;
                    gameDiscountTabTips.setVisibility(showRedPoint ? View.VISIBLE : View.GONE);

                    // For example, a gift total of 4 gives "(4)", while 0 gives an empty label.
                    gameGiftTabCount.setText(gameDiscountCount.getGiftTotal() > 0 ? String.format("(%s)", gameDiscountCount.getGiftTotal()) : "");
                    // The gift dot shows only when getGiftAlreadyTotal() is exactly 1, and any
                    // other value hides it.
                    gameGiftTabTips.setVisibility(gameDiscountCount.getGiftAlreadyTotal() == 1 ? View.VISIBLE : View.GONE);

                    int tradingTotal = gameDiscountCount.getTradingTotal();
                    gameTradeTabCount.setText(tradingTotal > 0 ? String.format("(%s)", tradingTotal) : "");
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                // Failures are only logged, so the tabs keep whatever counts they showed before.
                LogHelper.e(throwable.getMessage());
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {
                LogHelper.e(e.getMessage());
            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Enlarges the selected tab's text to 16dip and sets the other three to 12dip. With checkPage
     * true the pager jumps to the index without animation. The page listener passes false because
     * the pager is already on that page. An index outside 0–3 changes no text size.
     */
    private void setTabSelected(int checkIndex, boolean checkPage) {
        switch (checkIndex) {
            case 0:
                gameDiscountTabText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                gameGiftTabText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                gameActiveTabText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                gameTradeTabText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                break;
            case 1:
                gameDiscountTabText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                gameGiftTabText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                gameActiveTabText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                gameTradeTabText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                break;
            case 2:
                gameDiscountTabText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                gameGiftTabText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                gameActiveTabText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                gameTradeTabText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                break;
            case 3:
                gameDiscountTabText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                gameGiftTabText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                gameActiveTabText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                gameTradeTabText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                break;
        }

        if (checkPage) {
            viewPager.setCurrentItem(checkIndex, false);
        }
    }

    /**
     * 显示游戏活动详情
     * @param gameActivityList 游戏活动信息
     */
    private void showGameActivityDetail(GameActivityList gameActivityList) {
        // Removes any earlier overlay views before the activity detail is shown.
        containerView.removeAllViews();
        containerView.setVisibility(View.VISIBLE);

        GameActivityDetailFragment gameActivityFragment = new GameActivityDetailFragment();
        gameActivityFragment.setArguments(GameActivityDetailFragment.toBundle(gameActivityList));
        // A rebate started from the detail page passes needRemove true, so it is stacked over the
        // detail, and pressing back returns to the detail.
        gameActivityFragment.setOnRebateApplyCallback(new Callback.Callable<GameActivityList>() {
            @Override
            public void call(GameActivityList gameActivityList) {
                showRebateApply(gameActivityList, true);
            }
        });
        gameActivityFragment.setOnBackCallback(new Runnable() {
            @Override
            public void run() {
                containerView.removeAllViews();
                containerView.setVisibility(View.GONE);
            }
        });

        // replace swaps out whatever child fragment is in the container. commitAllowingStateLoss
        // lets the commit go through even after the state has been saved, though the change may
        // then be lost if the state is restored.
        getChildFragmentManager().beginTransaction().replace(containerView.getId(), gameActivityFragment).commitAllowingStateLoss();
    }

    /**
     * 显示游戏礼包详情
     * @param gameGiftList 游戏礼包信息
     */
    private void showGameGiftDetail(GameGiftList gameGiftList) {
        containerView.removeAllViews();
        containerView.setVisibility(View.VISIBLE);

        GameGiftDetailFragment gameGiftDetailFragment = new GameGiftDetailFragment();
        gameGiftDetailFragment.setArguments(GameGiftDetailFragment.toBundle(gameGiftList));
        gameGiftDetailFragment.setOnBackCallback(new Runnable() {
            @Override
            public void run() {
                containerView.removeAllViews();
                containerView.setVisibility(View.GONE);
            }
        });
        // After a gift is claimed on the detail page, the same row in the shared gift list
        // fragment is updated and the menu badge is refreshed.
        gameGiftDetailFragment.setOnReceiveGiftCallback(new Callback.Callable<GameGiftList>() {
            @Override
            public void call(GameGiftList gameGiftList) {
                gameGiftListFragment.modifyGameGiftReceiveStatus(gameGiftList);
                if (onMenuRefreshCallback != null) {
                    onMenuRefreshCallback.onMenuRefreshBadge();
                }
            }
        });

        getChildFragmentManager().beginTransaction().replace(containerView.getId(), gameGiftDetailFragment).commitAllowingStateLoss();
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_game_discount";
    }

    @Override
    protected void initData() {
        // 监听礼包item点击事件
        gameGiftListFragment.setOnItemClickCallback(new Callback.Callable<GameGiftList>() {
            @Override
            public void call(GameGiftList gameGiftList) {
                showGameGiftDetail(gameGiftList);
            }
        });
        // 监听游戏领取礼包成功状态
        gameGiftListFragment.setOnReceiveGiftCallback(new Runnable() {
            @Override
            public void run() {
                if (onMenuRefreshCallback != null) {
                    onMenuRefreshCallback.onMenuRefreshBadge();
                }
            }
        });

        // Tapping an activity row opens its detail in the overlay.
        gameActivityListFragment.setOnItemClickCallback(new Callback.Callable<GameActivityList>() {
            @Override
            public void call(GameActivityList gameActivityList) {
                showGameActivityDetail(gameActivityList);
            }
        });

        // A rebate started from a list row passes needRemove false, so the container is cleared
        // first and hidden on back.
        gameActivityListFragment.setOnItemRebateApplyCallback(new Callback.Callable<GameActivityList>() {
            @Override
            public void call(GameActivityList gameActivityList) {
                showRebateApply(gameActivityList, false);
            }
        });

        FragmentPageAdapter adapter = createAdapter();

        viewPager.setAdapter(adapter);
        // The limit equals the page count (4), which keeps every page alive, so switching tabs
        // does not rebuild the lists.
        viewPager.setOffscreenPageLimit(adapter.getCount());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Passes false so the swipe only syncs the tab text and does not set the page
                // again.
                setTabSelected(position, false);
            }
        });

        // The counts are requested here, and this is the only call in this class.
        refreshTabMsgCount();
    }

    @Override
    protected void initView(View rootView) {
        // Views are looked up by resource name, so each name must exist in the layout.
        gameDiscountTab = findViewById(rootView, "game_discount_tab");
        gameDiscountTab.setOnClickListener(this);
        gameDiscountTabText = findViewById(rootView, "game_discount_tab_text");
        gameDiscountTabTips = findViewById(rootView, "game_discount_tab_point");

        gameGiftTab = findViewById(rootView, "game_gift_tab");
        gameGiftTab.setOnClickListener(this);
        gameGiftTabText = findViewById(rootView, "game_gift_tab_text");
        gameGiftTabCount = findViewById(rootView, "game_gift_tab_count");
        gameGiftTabTips = findViewById(rootView, "game_gift_tab_point");

        gameActiveTab = findViewById(rootView, "game_active_tab");
        gameActiveTab.setOnClickListener(this);
        gameActiveTabText = findViewById(rootView, "game_active_tab_text");

        gameTradeTab = findViewById(rootView, "game_trade_tab");
        gameTradeTab.setOnClickListener(this);
        gameTradeTabText = findViewById(rootView, "game_trade_tab_text");
        gameTradeTabCount = findViewById(rootView, "game_trade_tab_count");

        viewPager = findViewById(rootView, "game_discount_view_pager");
        containerView = findViewById(rootView, "game_discount_container");
    }

    @Override
    public void onClick(View view) {
        int checkIndex;
        // Maps the clicked view's id to a tab index. Clicks from any other view are ignored.
        if (view.getId() == gameDiscountTab.getId()) {
            checkIndex = 0;
        } else if (view.getId() == gameGiftTab.getId()) {
            checkIndex = 1;
        } else if (view.getId() == gameActiveTab.getId()) {
            checkIndex = 2;
        } else if (view.getId() == gameTradeTab.getId()) {
            checkIndex = 3;
        } else {
            return;
        }
        setTabSelected(checkIndex, true);
    }

    /**
     * 展示返利申请页面
     * @param gameActivityList 游戏活动信息
     * @param needRemove 需要移除
     */
    public void showRebateApply(GameActivityList gameActivityList, boolean needRemove) {
        // needRemove false clears the container and shows it. With true, the detail page stays
        // beneath the rebate page.
        if (!needRemove) {
            containerView.removeAllViews();
            containerView.setVisibility(View.VISIBLE);
        }

        RebateApplyFragment rebate = new RebateApplyFragment();
        rebate.setArguments(RebateApplyFragment.toBundle(gameActivityList));
        rebate.setOnBackCallback(new Runnable() {
            @Override
            public void run() {
                if (!needRemove) {
                    containerView.removeAllViews();
                    containerView.setVisibility(View.GONE);
                } else {
                    // When stacked, this removes only the rebate fragment, leaving the detail page
                    // visible in the container.
                    getChildFragmentManager().beginTransaction().remove(rebate).commitAllowingStateLoss();
                }
            }
        });

        // Uses add rather than replace so that an activity detail already in the container
        // survives when the rebate page is stacked on top.
        getChildFragmentManager().beginTransaction().add(containerView.getId(), rebate).commitAllowingStateLoss();
    }
}
