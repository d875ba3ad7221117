/*
 * Shows a pull-to-refresh, paged list of game activities and reports item taps and rebate-button
 * taps to callbacks set by the host. Each load sets viewRefreshState first and then calls
 * getActivityList, which asks PagingHelper for the page to send. A successful reply replaces the
 * adapter data on the first load and on refresh, and appends it on load-more. Failures switch to
 * the empty view unless the list was loading more. All requests share the state field, and the
 * callbacks read it when the reply arrives, not when the request was sent.
 */
package com.ixtalor.sdk.ui.game;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.DisplayHelper;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.PagingHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewRefreshState;
import com.ixtalor.core.widget.spring.SimpleFooter;
import com.ixtalor.core.widget.spring.SimpleHeader;
import com.ixtalor.core.widget.spring.SpringView;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.model.GameActivityList;
import com.ixtalor.sdk.ui.game.adapter.GameActivityListAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameActivityListFragment extends BaseFragment implements SpringView.OnFreshListener {

    /**
     * Works out the page number from the current refresh state, and this fragment uses it for
     * every request it makes.
     */
    private final PagingHelper paging = PagingHelper.create();
    private final GameActivityListAdapter adapter = new GameActivityListAdapter();

    private RelativeLayout layoutNoDataRoot;
    private SpringView springView;

    /**
     * Default marks the first load, Refresh a pull-down and LoadMore a pull-up. Only LoadMore
     * makes a reply append instead of replace.
     */
    private ViewRefreshState viewRefreshState = ViewRefreshState.Default;

    private Callback.Callable<GameActivityList> onItemClickCallback;
    private Callback.Callable<GameActivityList> onItemRebateApplyCallback;

    /**
     * Only the item-click callback is set here. The rebate callback needs
     * setOnItemRebateApplyCallback.
     */
    public static GameActivityListFragment getDefault(Callback.Callable<GameActivityList> onItemClickCallback) {
        GameActivityListFragment gameActivityFragment = new GameActivityListFragment();
        gameActivityFragment.setOnItemClickCallback(onItemClickCallback);
        return gameActivityFragment;
    }

    private void getActivityList() {
        Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(paging.getCurrentPage(viewRefreshState)));
        ClientRequest.with().post(HostConstants.getActivityList, params,
                new Callback.PrepareCallback<String, ResultBody<List<GameActivityList>>>() {
                    @Override
                    public ResultBody<List<GameActivityList>> prepare(String result) throws Throwable {
                        // GameActivityList.format turns the raw reply text into the result body.
                        return GameActivityList.format(result);
                    }

                    @Override
                    public void onSuccess(ResultBody<List<GameActivityList>> resultBody) {
                        // Called first in every outcome, so the header or footer stops spinning
                        // whatever the result.
                        springView.onFinishFreshAndLoad();
                        if (resultBody.getCode() == ResultBody.SUCCESS) {
                            if (viewRefreshState != ViewRefreshState.LoadMore) {
                                // A successful first load or refresh also hides the empty view
                                // again, undoing an earlier failure.
                                adapter.setData(resultBody.getData());
                                layoutNoDataRoot.setVisibility(View.GONE);
                                springView.setVisibility(View.VISIBLE);
                            } else {
                                adapter.addData(resultBody.getData());
                            }
                        } else {
                            // Any code other than 1 hides the list and shows the empty view,
                            // except on load-more, where the loaded list stays and the server
                            // message is toasted instead.
                            if (viewRefreshState == ViewRefreshState.LoadMore) {
                                ToastHelper.show(resultBody.getMsg());
                            } else {
                                layoutNoDataRoot.setVisibility(View.VISIBLE);
                                springView.setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable throwable, boolean b) {
                        // Errors and cancellations switch to the empty view, except on load-more,
                        // where the already-loaded list stays visible.
                        springView.onFinishFreshAndLoad();
                        if (viewRefreshState != ViewRefreshState.LoadMore) {
                            layoutNoDataRoot.setVisibility(View.VISIBLE);
                            springView.setVisibility(View.GONE);
                        }
                        LogHelper.e(throwable.getMessage());
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException e) {
                        springView.onFinishFreshAndLoad();
                        if (viewRefreshState != ViewRefreshState.LoadMore) {
                            layoutNoDataRoot.setVisibility(View.VISIBLE);
                            springView.setVisibility(View.GONE);
                        }
                        LogHelper.e(e.getMessage());
                    }

                    @Override
                    public void onFinished() {

                    }
                });
    }


    @Override
    protected String getLayoutResName() {
        return "xt_fragment_activity_list";
    }

    @Override
    protected void initView(View rootView) {
        layoutNoDataRoot = findViewById(rootView, "xt_layout_no_data_root");
        springView = findViewById(rootView, "xt_movable_spring_view");
        // The fragment itself receives pull-down and pull-up gestures through onRefresh and
        // onLoadmore.
        springView.setType(SpringView.Type.FOLLOW);
        springView.setHeader(new SimpleHeader(getActivity()));
        springView.setFooter(new SimpleFooter(getActivity()));
        springView.setListener(this);
        ListView listView = findViewById(rootView, "xt_movable_list_view");
        // Draws an opaque light grey divider, with 0.2 dp converted to pixels for the current
        // screen.
        listView.setDivider(new ColorDrawable(Color.parseColor("#FFD8D8D8")));
        listView.setDividerHeight(DisplayHelper.dp2px(getActivity(), 0.2F));
        listView.setAdapter(adapter);
        // The adapter gets a fixed forwarder that reads onItemRebateApplyCallback at call time.
        // The host can therefore set or change that callback after the view is built.
        adapter.setOnRebateApplyCallback(new Callback.Callable<GameActivityList>() {
            @Override
            public void call(GameActivityList gameActivityList) {
                if (onItemRebateApplyCallback != null) {
                    onItemRebateApplyCallback.call(gameActivityList);
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions map straight to adapter items, and no header views are added here that
                // would need an offset.
                GameActivityList gameActivity = adapter.getItem(position);
                if (onItemClickCallback != null) {
                    onItemClickCallback.call(gameActivity);
                }
            }
        });
    }

    @Override
    protected void initData() {
        // Resets to Default, so the first request replaces any data and a failure shows the empty
        // view.
        viewRefreshState = ViewRefreshState.Default;
        getActivityList();
    }

    @Override
    public void onRefresh() {
        viewRefreshState = ViewRefreshState.Refresh;
        getActivityList();
    }

    @Override
    public void onLoadmore() {
        // Set before the request, since the reply handler decides from this field whether to
        // append or replace.
        viewRefreshState = ViewRefreshState.LoadMore;
        getActivityList();
    }

    public void setOnItemClickCallback(Callback.Callable<GameActivityList> onItemClickCallback) {
        this.onItemClickCallback = onItemClickCallback;
    }

    public void setOnItemRebateApplyCallback(Callback.Callable<GameActivityList> onItemRebateApplyCallback) {
        this.onItemRebateApplyCallback = onItemRebateApplyCallback;
    }
}
