/*
 * Pages through the user's gifts in a pull-to-refresh list and lets each row claim its gift.
 * SpringView refresh and load-more set viewRefreshState, and getGameGiftList reads that state for
 * three things. It picks the page from PagingHelper, decides whether the results replace or
 * append, and decides whether the empty-state panel may appear. Row claims go through receiveGift,
 * which marks the row in the adapter, shows GameGiftReceiveDialog and runs the receive callback.
 * Row taps hand the gift to the item-click callback, and modifyGameGiftReceiveStatus lets a caller
 * push a changed gift into the adapter.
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
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.GameGiftList;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;
import com.ixtalor.sdk.ui.game.adapter.GameGiftListAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GameGiftListFragment extends BaseFragment implements SpringView.OnFreshListener {

    /**
     * Page numbering is tracked here and is asked for the page number on each request, together
     * with the current viewRefreshState.
     */
    private final PagingHelper           paging           = PagingHelper.create();
    private final GameGiftListAdapter    adapter          = new GameGiftListAdapter();
    /**
     * Stays Default until the first pull. Every state except LoadMore counts as a fresh load, so
     * the first load replaces the list.
     */
    private       ViewRefreshState       viewRefreshState = ViewRefreshState.Default;
    private       RelativeLayout         layoutNoDataRoot;
    private       TextView               tvNoData;
    private       SpringView             springView;
    private       LoadingDialogWrapper   loadingDialog;
    private       Callback.Callable<GameGiftList> onItemClickCallback;
    private       Runnable                        onReceiveGiftCallback;

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_game_gift";
    }

    @Override
    protected void initData() {
        // First load, run with the Default state.
        getGameGiftList();
    }

    @Override
    protected void initView(View view) {
        loadingDialog = LoadingDialogWrapper.create(getActivity());

        layoutNoDataRoot = findViewById(view, "xt_layout_no_data_root");
        tvNoData = findViewById(view, "xt_tv_no_data");

        springView = findViewById(view, "xt_gift_spring_view");
        // Routes pull-down to onRefresh and pull-up to onLoadmore.
        springView.setListener(this);
        springView.setType(SpringView.Type.FOLLOW);
        springView.setHeader(new SimpleHeader(getActivity()));
        springView.setFooter(new SimpleFooter(getActivity()));

        ListView listView = findViewById(view, "xt_gift_list_view");
        listView.setAdapter(adapter);
        // The adapter reports a claim with its row position and gift; receiveGift later uses the
        // position to mark that row.
        adapter.setOnReceiveGiftCallback(new Callback.Callable<Pair<Integer, GameGiftList>>() {
            @Override
            public void call(Pair<Integer, GameGiftList> gift) {
                receiveGift(gift.first, gift.second);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onItemClickCallback != null) {
                    // Passes the adapter's item at the tapped position, not a copy of the row
                    // view's data.
                    onItemClickCallback.call(adapter.getItem(position));
                }
            }
        });
    }

    /**
     * How the matching row is found and changed is left to the adapter's setGiftReceiveStatus
     * overload that takes a gift.
     */
    public void modifyGameGiftReceiveStatus(GameGiftList gameGiftList) {
        adapter.setGiftReceiveStatus(gameGiftList);
    }

    @Override
    public void onLoadmore() {
        // The state is set before the request so that the page lookup and the callbacks see
        // load-more.
        viewRefreshState = ViewRefreshState.LoadMore;
        getGameGiftList();
    }

    @Override
    public void onRefresh() {
        // The state is set before the request so that the page lookup and the callbacks see
        // refresh.
        viewRefreshState = ViewRefreshState.Refresh;
        getGameGiftList();
    }

    public void setOnItemClickCallback(Callback.Callable<GameGiftList> onItemClickCallback) {
        this.onItemClickCallback = onItemClickCallback;
    }

    public void setOnReceiveGiftCallback(Runnable onReceiveGiftCallback) {
        this.onReceiveGiftCallback = onReceiveGiftCallback;
    }

    private void getGameGiftList() {
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            // Ends the pull animation before returning, so the spinner does not stay on screen
            // without a request.
            springView.onFinishFreshAndLoad();
            ToastHelper.show("请先登录");
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("token", token);
        // The page number depends on the state, so a refresh and a load-more ask for different
        // pages.
        map.put("page", String.valueOf(paging.getCurrentPage(viewRefreshState)));
        ClientRequest.with().post(HostConstants.getGiftList,
                map,
                new Callback.PrepareCallback<String, ResultBody<Pair<Integer, List<GameGiftList>>>>() {
                    @Override
                    public ResultBody<Pair<Integer, List<GameGiftList>>> prepare(String rawValue) throws Throwable {
                        LogHelper.e("礼包列表：" + rawValue);
                        // Parsing is left to GameGiftList.format; here only the pair's second
                        // value, the rows, is used.
                        return GameGiftList.format(rawValue);
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                        springView.onFinishFreshAndLoad();
                        LogHelper.e(cex.getMessage());

                        // A failed first load or refresh replaces the list with the no-data panel
                        // and a "network error" text; a failed load-more keeps the rows already
                        // shown.
                        if (viewRefreshState != ViewRefreshState.LoadMore) {
                            layoutNoDataRoot.setVisibility(View.VISIBLE);
                            springView.setVisibility(View.GONE);
                            tvNoData.setText("网络异常");
                        }
                    }

                    @Override
                    public void onError(Throwable throwable, boolean isOnCallback) {
                        springView.onFinishFreshAndLoad();
                        LogHelper.e(throwable.getMessage());

                        if (viewRefreshState != ViewRefreshState.LoadMore) {
                            layoutNoDataRoot.setVisibility(View.VISIBLE);
                            springView.setVisibility(View.GONE);
                            tvNoData.setText("网络异常");
                        }
                    }

                    // getData() is used without a null check because a success code is taken to
                    // carry data.
                    @SuppressWarnings("ConstantConditions")
                    @Override
                    public void onSuccess(ResultBody<Pair<Integer, List<GameGiftList>>> resultBody) {
                        springView.onFinishFreshAndLoad();

                        if (resultBody.getCode() == ResultBody.SUCCESS) {
                            List<GameGiftList> changedList = resultBody.getData().second;
                            // True for both Default and Refresh, so the first load behaves like a
                            // refresh.
                            final boolean isRefresh = viewRefreshState != ViewRefreshState.LoadMore;
                            // The flag tells the adapter to replace its rows (true) or append them
                            // (false).
                            adapter.setDataChanged(changedList, isRefresh);

                            if (isRefresh) {
                                // An empty fresh load shows the no-data panel, while an empty
                                // load-more only ends the pull and keeps the list.
                                if (!changedList.isEmpty()) {
                                    layoutNoDataRoot.setVisibility(View.GONE);
                                    springView.setVisibility(View.VISIBLE);
                                } else {
                                    layoutNoDataRoot.setVisibility(View.VISIBLE);
                                    springView.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            // On a failure code the server's message is shown and the list is left
                            // untouched.
                            ToastHelper.show(resultBody.getMsg());
                        }
                    }

                    @Override
                    public void onFinished() {
                    }
                });
    }

    /**
     * Claims the gift of one row, mirroring the detail screen's request but updating the adapter
     * instead of a held gift.
     */
    private void receiveGift(final int position, final GameGiftList gameGiftList) {
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("token", token);
        map.put("gift_id", String.valueOf(gameGiftList.getId()));
        // Shown before the post; the cancel, error and success paths each dismiss it.
        loadingDialog.show();
        ClientRequest.with().post(HostConstants.getGiftCode, map, new Callback.PrepareCallback<String, ResultBody<String>>() {
            @Override
            public ResultBody<String> prepare(String rawValue) throws Throwable {
                LogHelper.e("领取礼包：" + rawValue);
                JSONObject jsonObject = new JSONObject(rawValue);
                // optInt yields 0 for a missing code and optString yields "" for a missing msg.
                int code = jsonObject.optInt("code");
                String message = jsonObject.optString("msg");
                // Same parsing as the detail screen: the gift code is the key field of the data object.
                return jsonObject.has("data")
                        && jsonObject.optJSONObject("data") != null
                        ? ResultBody.create(jsonObject.optJSONObject("data").optString("key"), code, message)
                        : ResultBody.<String>create(code, message);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                ToastHelper.show("网络异常");
                LogHelper.e(cex.getMessage());
                loadingDialog.dismiss();
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                ToastHelper.show("网络异常");
                LogHelper.e(throwable.getMessage());
                loadingDialog.dismiss();
            }

            @Override
            public void onSuccess(ResultBody<String> resultBody) {
                loadingDialog.dismiss();
                if (resultBody.getCode() == ResultBody.SUCCESS) {
                    // The row is marked by the position captured at click time: a claim from row 3
                    // updates adapter item 3.
                    adapter.setGiftReceiveStatus(position);
                    GameGiftReceiveDialog.getInstance(getChildFragmentManager(), resultBody.getData());

                    // The callback carries no gift; it only signals that a claim succeeded.
                    if (onReceiveGiftCallback != null) {
                        onReceiveGiftCallback.run();
                    }
                } else {
                    ToastHelper.show(resultBody.getMsg());
                }
            }

            @Override
            public void onFinished() {

            }
        });
    }
}
