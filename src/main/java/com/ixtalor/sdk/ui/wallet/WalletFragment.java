/*
 * Shows a wallet screen: it loads the logged-in account's balance and welfare figures, plus a
 * paged list of wallet records filtered by a type code. Pull-to-refresh, load-more and picks in
 * the filter popup each set viewRefreshState (and, for the filter, code) before calling
 * getWalletRecordList. That method's success handler reads the same state to choose between
 * replacing and appending adapter data. Recharge, real-name and welfare-description screens are
 * child fragments swapped into the shared containerView and hidden again by their back callbacks.
 * The request callbacks write to views assigned in initView, so those fields must be set before
 * any response arrives.
 */
package com.ixtalor.sdk.ui.wallet;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.IdCardHelper;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.PagingHelper;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.core.util.ViewRefreshState;
import com.ixtalor.core.widget.MaterialToolBar;
import com.ixtalor.core.widget.spring.SimpleFooter;
import com.ixtalor.core.widget.spring.SimpleHeader;
import com.ixtalor.core.widget.spring.SpringView;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.Account;
import com.ixtalor.sdk.data.model.WalletDetail;
import com.ixtalor.sdk.data.model.WalletRecordList;
import com.ixtalor.sdk.ui.account.RealNameAuthFragment;
import com.ixtalor.sdk.ui.common.MsgAlertDialog;
import com.ixtalor.sdk.ui.wallet.adapter.WalletDetailsAdapter;
import com.ixtalor.sdk.ui.wallet.adapter.WalletRecordTypeAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WalletFragment extends BaseFragment implements SpringView.OnFreshListener {
    /**
     * Turns the current viewRefreshState into the page number sent with each record request.
     */
    private final PagingHelper paging = PagingHelper.create();
    private final WalletDetailsAdapter adapter = new WalletDetailsAdapter();
    private final WalletRecordTypeAdapter filterAdapter = new WalletRecordTypeAdapter();

    /**
     * Static, so one popup reference is held at class level and shared by every instance; each
     * showFilterWindow call replaces it, and dismissFilterWindow closes whichever one is current.
     */
    private static PopupWindow popWnd;
    private FrameLayout containerView;
    private SpringView springView;
    private Runnable onBackCallback;
    private TextView balanceView;        // 余额视图
    private TextView welfareCoinView;    // 福利币视图
    private TextView tvCondition;
    /**
     * Stays null until the first successful getWalletDetail response; showWalletRecharge checks it
     * before opening the recharge screen.
     */
    private WalletDetail walletDetail;   // 账户信息
    private RelativeLayout layoutNoDataRoot;
    private TextView tvNoData;
    /**
     * Record type sent as the "code" parameter; it starts at "all" and is replaced by the second
     * value of the picked filter pair.
     */
    private String code = "all";
    /**
     * Set just before each getWalletRecordList call and read twice: for the page number and again
     * when the response arrives. A response that lands after another call changed the state is
     * therefore handled under the newer state.
     */
    private ViewRefreshState viewRefreshState = ViewRefreshState.Default;
    /**
     * Drives the tvCondition open/close toggle; the popup's dismiss listener resets it whichever
     * way the popup closes.
     */
    private boolean isFilterWindowShowing = false;

    /**
     * The null and isShowing checks make this a no-op before any popup exists or after it has
     * closed, so it can be called from every click handler and from onDestroyView.
     */
    private void dismissFilterWindow() {
        if (popWnd != null && popWnd.isShowing()) {
            popWnd.dismiss();
        }
    }

    /**
     * 获取会员中心的用户数据
     */
    private void getWalletDetail() {
        // Without a token no request is sent; a toast is shown and the balance views keep what
        // they showed before.
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("token", token);

        // prepare turns the raw response string into a ResultBody before onSuccess runs; cancel
        // and error both end in the same network toast.
        ClientRequest.with().post(HostConstants.getWalletUserInfo, map, new Callback.PrepareCallback<String, ResultBody<WalletDetail>>() {
            @Override
            public void onCancelled(Callback.CancelledException cex) {
                ToastHelper.show("网络异常");
                LogHelper.e(cex.getMessage());
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastHelper.show("网络异常");
                LogHelper.e(ex.getMessage());
            }

            @Override
            public void onFinished() {
            }

            @Override
            public void onSuccess(ResultBody<WalletDetail> result) {
                // Only a SUCCESS code replaces walletDetail. Other codes show the server message
                // and keep the cached detail, so a failed reload leaves the old balance on screen.
                if (result.getCode() == ResultBody.SUCCESS) {
                    walletDetail = result.getData();
                    welfareCoinView.setText(walletDetail.getWelfare());
                    balanceView.setText(walletDetail.getMoney());
                } else {
                    ToastHelper.show(result.getMsg());
                }
            }

            @Override
            public ResultBody<WalletDetail> prepare(String rawResult) throws Throwable {
                return WalletDetail.format(rawResult);
            }
        });
    }

    private void getWalletRecordList() {
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("code", code);
        map.put("token", token);
        // The page comes from paging for the current state, so callers must set viewRefreshState
        // before calling this method.
        map.put("page", String.valueOf(paging.getCurrentPage(viewRefreshState)));
        ClientRequest.with().post(HostConstants.getParkingList, map, new Callback.PrepareCallback<String, ResultBody<List<WalletRecordList>>>() {
            @Override
            public void onCancelled(Callback.CancelledException cex) {
                LogHelper.e(cex.getMessage());
                // Both failure paths stop the header and footer animation. During a load-more, the
                // failure is reported as "no more" rather than as a network error.
                springView.onFinishFreshAndLoad();
                if (viewRefreshState == ViewRefreshState.LoadMore) {
                    ToastHelper.show("没有更多了~");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogHelper.e(ex.getMessage());
                springView.onFinishFreshAndLoad();
                if (viewRefreshState == ViewRefreshState.LoadMore) {
                    ToastHelper.show("没有更多了~");
                }
            }

            @Override
            public void onFinished() {
            }

            @Override
            public void onSuccess(ResultBody<List<WalletRecordList>> result) {
                springView.onFinishFreshAndLoad();
                if (result.getCode() == ResultBody.SUCCESS) {
                    List<WalletRecordList> data = result.getData();
                    // Only LoadMore appends; Refresh, Default and the Append set by a filter pick
                    // all replace. For example, picking a new type sets Append, so isReplace is
                    // true and the list then holds only that type's first page.
                    boolean isReplace = (viewRefreshState != ViewRefreshState.LoadMore);
                    adapter.setDataChanged(data, isReplace);
                    // The empty view is re-evaluated only on a replace, so an empty load-more page
                    // leaves the current list visible. While springView is GONE it cannot receive
                    // pull gestures, so records return only through a filter pick or initData.
                    if (isReplace) {
                        if (!data.isEmpty()) {
                            layoutNoDataRoot.setVisibility(View.GONE);
                            springView.setVisibility(View.VISIBLE);
                        } else {
                            layoutNoDataRoot.setVisibility(View.VISIBLE);
                            tvNoData.setText("暂无数据");
                            springView.setVisibility(View.GONE);
                        }
                    }
                } else {
                    ToastHelper.show(result.getMsg());
                }
            }

            @Override
            public ResultBody<List<WalletRecordList>> prepare(String rawResult) throws Throwable {
                return WalletRecordList.format(rawResult);
            }
        });
    }

    private void setTextDrawableRight(Drawable drawable, TextView textView) {
        // setCompoundDrawables draws nothing without bounds; this gives the drawable its own
        // minimum size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        textView.setCompoundDrawables(null, null, drawable, null);
    }

    /**
     * A new popup is built on every open, inflating its layout by name; the list is backed by
     * filterAdapter, whose items are pairs of a label and a type code.
     */
    private void showFilterWindow(final TextView tvCondition) {
        View popView = LayoutInflater.from(getActivity()).inflate(ResHelper.getLayout(getActivity(), "xt_popwind_wallet_type"), null);
        final ListView listView = ResHelper.findViewById(popView, "list");
        listView.setAdapter(filterAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Pair<String, String> item = filterAdapter.getItem(position);
                // Append makes the response replace the list rather than extend it.
                viewRefreshState = ViewRefreshState.Append;
                tvCondition.setText(item.first);
                code = item.second;
                getWalletRecordList();
                // Dismissing fires the listener set below, which resets the flag and the arrow
                // icon.
                dismissFilterWindow();
            }
        });
        popWnd = new PopupWindow(getActivity());
        popWnd.setOutsideTouchable(false);
        popWnd.setContentView(popView);
        // The popup is as wide as tvCondition; the offsets -20 and -30 shift it left and up
        // relative to the anchor's lower-left corner.
        popWnd.setWidth(tvCondition.getWidth());
        popWnd.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popWnd.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popWnd.showAsDropDown(tvCondition, -20, -30);
        // Registered after showing, but it still fires on any later dismiss; it is the only place
        // the flag is reset when an item pick or dismissFilterWindow closes the popup.
        popWnd.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                isFilterWindowShowing = false;
                setTextDrawableRight(getDrawable("xt_wallet_down"), tvCondition);
            }
        });
    }

    /**
     * 显示实名认证
     */
    private void showRealNameAuth() {
        // Clears and reveals the shared container; the new fragment replaces whatever is attached
        // at the container's id.
        containerView.removeAllViews();
        containerView.setVisibility(View.VISIBLE);

        RealNameAuthFragment fragment = new RealNameAuthFragment();
        // The commit is scheduled rather than run at once, so the callback set just after is in
        // place before the fragment's lifecycle begins.
        getChildFragmentManager().beginTransaction().replace(containerView.getId(), fragment).commitAllowingStateLoss();

        fragment.setOnBackCallback(new Runnable() {
            @Override
            public void run() {
                containerView.removeAllViews();
                containerView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 显示充值页面
     */
    private void showWalletRecharge() {
        // If the balance has not loaded yet, a tap only starts a reload, and the user must tap
        // again once it arrives.
        if (walletDetail == null) {
            getWalletDetail();
            return;
        }
        containerView.removeAllViews();
        containerView.setVisibility(View.VISIBLE);

        WalletRechargeFragment fragment = new WalletRechargeFragment();
        // The current balance reaches the recharge screen through its arguments bundle.
        fragment.setArguments(WalletRechargeFragment.toBundle(walletDetail.getMoney()));
        // 充值成功更新页面数据
        fragment.setOnPayResultCallback(new Runnable() {
            @Override
            public void run() {
                // Reloads both the balance and the records, reusing the current code filter and
                // the last viewRefreshState.
                initData();
            }
        });
        getChildFragmentManager().beginTransaction().replace(containerView.getId(), fragment).commitAllowingStateLoss();

        fragment.setOnBackCallback(new Runnable() {
            @Override
            public void run() {
                containerView.removeAllViews();
                containerView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_wallet";
    }

    @Override
    protected void initData() {
        getWalletDetail();
        getWalletRecordList();
    }

    @Override
    protected void initView(View rootView) {
        // Views are looked up by resource name strings, which must exist in the xt_fragment_wallet
        // layout.
        MaterialToolBar toolbar = findViewById(rootView, "wallet_toolbar");
        toolbar.setTitleSize(16f);
        toolbar.setTitleCentered(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the host's callback, if any, and then closes the popup so it does not
                // outlive this screen.
                if (onBackCallback != null) {
                    onBackCallback.run();
                }
                dismissFilterWindow();
            }
        });
        containerView = findViewById(rootView, "wallet_container");
        balanceView = findViewById(rootView, "xt_tv_over");
        welfareCoinView = findViewById(rootView, "xt_tv_welfare_coin");
        tvCondition = findViewById(rootView, "xt_tv_condition");

        springView = findViewById(rootView, "xt_wallet_spring");
        springView.setListener(this);
        springView.setType(SpringView.Type.FOLLOW);
        springView.setHeader(new SimpleHeader(getActivity()));
        springView.setFooter(new SimpleFooter(getActivity()));
        ListView listView = findViewById(rootView, "xt_wallet_list");
        listView.setAdapter(adapter);
        layoutNoDataRoot = findViewById(rootView, "xt_layout_no_data_root");
        tvNoData = findViewById(rootView, "xt_tv_no_data");


        // 类型筛选的点击监听
        tvCondition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the flag says open, this closes the popup and restores the down arrow;
                // otherwise it builds a fresh popup and shows the up arrow.
                if (isFilterWindowShowing) {
                    isFilterWindowShowing = false;
                    if (popWnd != null) {
                        popWnd.dismiss();
                    }
                    setTextDrawableRight(getDrawable("xt_wallet_down"), tvCondition);
                } else {
                    isFilterWindowShowing = true;
                    showFilterWindow(tvCondition);
                    setTextDrawableRight(getDrawable("xt_wallet_up"), tvCondition);
                }

            }
        });
        // Opens the welfare description in the shared container, using the same pattern as the
        // other child screens.
        welfareCoinView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissFilterWindow();
                containerView.removeAllViews();
                containerView.setVisibility(View.VISIBLE);
                WelfareDescriptionFragment fragment = new WelfareDescriptionFragment();
                getChildFragmentManager().beginTransaction().replace(containerView.getId(), fragment).commitAllowingStateLoss();
                fragment.setOnBackCallback(new Runnable() {
                    @Override
                    public void run() {
                        containerView.removeAllViews();
                        containerView.setVisibility(View.GONE);
                    }
                });
            }
        });
        // Recharge is reached only for a logged-in account that has a real name and an id card and
        // is at least 18; the other cases end in a toast or a dialog.
        ViewHelper.setSingleClick(findViewById(rootView, "xt_tv_pay"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissFilterWindow();
                Account account = AccountManager.with().getAccount();
                if (account == null || TextHelper.isEmpty(account.getToken())) {
                    ToastHelper.show("请先登录");
                    return;
                }
                // Runs of spaces are removed before the empty check and the age calculation, so a
                // card number entered with spaces is handled as one string.
                String idCard = account.getIdCard().replaceAll(" +", "");
                String realName = account.getRealName();
                MsgAlertDialog.Builder builder;
                // 判断是否已实名认证
                if (TextHelper.isEmpty(realName) || TextHelper.isEmpty(idCard)) {
                    builder = new MsgAlertDialog.Builder()
                            .setTitle("提示")
                            .setMessage("您还未进行实名认证，请先认证!")
                            .setOnCancelListener("稍后认证")
                            .setOnConfirmListener("去认证", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showRealNameAuth();
                                }
                            });
                } else if (IdCardHelper.getAgeByCard(idCard) < 18) {
                    builder = new MsgAlertDialog.Builder()
                            .setTitle("提示")
                            .setMessage("您未满18周岁，根据有关法规您不可进行充值!")
                            .setCancelButtonEnable(false)
                            .setOnConfirmListener("关闭");
                } else {
                    showWalletRecharge();
                    return;
                }
                // Only the two dialog branches reach this point, because the recharge branch
                // returns early.
                builder.show(getChildFragmentManager());
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Because popWnd is static, an open popup is closed here rather than left showing after
        // the view is destroyed.
        dismissFilterWindow();
    }

    @Override
    public void onLoadmore() {
        // The footer pull asks for the next page, which getWalletRecordList appends.
        viewRefreshState = ViewRefreshState.LoadMore;
        getWalletRecordList();
    }

    @Override
    public void onRefresh() {
        // The header pull reloads the list under the current code filter, replacing it.
        viewRefreshState = ViewRefreshState.Refresh;
        getWalletRecordList();
    }

    /**
     * The host's callback runs when the toolbar navigation is tapped; if it is null, the tap only
     * closes the popup.
     */
    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }
}
