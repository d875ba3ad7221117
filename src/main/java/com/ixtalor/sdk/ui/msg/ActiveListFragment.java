/*
 * Shows a paged list of activity messages with pull-to-refresh and load-more from a SpringView.
 * Each gesture sets viewRefreshState, which picks the page to request. It also decides whether the
 * reply replaces the list and updates the empty view or is appended. A row tap hands the item to
 * the callback given at creation, then has the adapter mark that row read. The first page is
 * fetched from initData, which needs the views found in initView.
 */
package com.ixtalor.sdk.ui.msg;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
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
import com.ixtalor.sdk.data.model.ActiveList;
import com.ixtalor.sdk.ui.msg.adapter.ActiveListAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description ActiveListFragment
 */
public class ActiveListFragment extends BaseFragment implements SpringView.OnFreshListener {

    /**
     * Turns the current refresh state into the page number sent with each request.
     */
    private final PagingHelper paging = PagingHelper.create();
    private final ActiveListAdapter adapter = new ActiveListAdapter();
    private RelativeLayout layoutNoDataRoot;
    private TextView tvNoData;
    private SpringView xt_active_spring;
    /**
     * Starts as Default for the first load. Only onRefresh and onLoadmore change it, and it keeps
     * the last gesture's value between requests.
     */
    private ViewRefreshState viewRefreshState = ViewRefreshState.Default;
    /**
     * Optional; when it is null, a tap only marks the row read.
     */
    private Callback.Callable<ActiveList> onItemClickCallback;

    /**
     * Factory that attaches the click callback before the fragment is shown.
     */
    public static ActiveListFragment getDefault(Callback.Callable<ActiveList> callable) {
        ActiveListFragment fragment = new ActiveListFragment();
        fragment.setOnItemClickCallback(callable);
        return fragment;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_active_list";
    }

    @Override
    protected void initData() {
        getActiveList();
    }

    @Override
    protected void initView(View rootView) {
        ListView listView = findViewById(rootView, "xt_active_list");
        listView.setAdapter(adapter);
        layoutNoDataRoot = findViewById(rootView, "xt_layout_no_data_root");
        tvNoData = findViewById(rootView, "xt_tv_no_data");
        ImageView ivNoData = findViewById(rootView, "xt_iv_no_data_icon");
        ivNoData.setImageResource(getDrawableId("xt_no_data_msg"));
        xt_active_spring = findViewById(rootView, "xt_active_spring");
        // This fragment is the SpringView listener, so pulling down calls onRefresh and pulling up
        // calls onLoadmore.
        xt_active_spring.setListener(this);
        xt_active_spring.setType(SpringView.Type.FOLLOW);
        xt_active_spring.setHeader(new SimpleHeader(getActivity()));
        xt_active_spring.setFooter(new SimpleFooter(getActivity()));
        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The callback receives the item first. The row is then marked read
                        // whether or not a callback is set.
                        if (onItemClickCallback != null) {
                            onItemClickCallback.call(adapter.getItem(position));
                        }
                        adapter.setMsgReadStatus(position);
                    }
                });
    }

    /**
     * 1.活动列表
     */
    public void getActiveList() {
        String uid = AccountManager.with().getUid();
        String token = AccountManager.with().getToken();
        // Both uid and token are required. The spinner is stopped first so a pull gesture does not
        // stay stuck in its loading state.
        if (TextHelper.isEmpty(token) || TextHelper.isEmpty(uid)) {
            xt_active_spring.onFinishFreshAndLoad();
            ToastHelper.show("请先登录");
            return;
        }
        Map<String, String> postRequest = new HashMap<>();
        postRequest.put("token", token);
        // The uid is sent under the user_play field.
        postRequest.put("user_play", uid);
        // The page number sent depends on the current refresh state through PagingHelper.
        postRequest.put("page", String.valueOf(paging.getCurrentPage(viewRefreshState)));
        ClientRequest.with()
                .post(
                        HostConstants.getSysActivity,
                        postRequest,
                        new Callback.PrepareCallback<String, ResultBody<List<ActiveList>>>() {
                            @Override
                            public ResultBody<List<ActiveList>> prepare(String jsonString) throws Throwable {
                                return ActiveList.format(jsonString);
                            }

                            @Override
                            public void onCancelled(Callback.CancelledException cex) {
                                // Every reply path first ends the refresh or load-more animation.
                                xt_active_spring.onFinishFreshAndLoad();
                                LogHelper.e(cex.getMessage());
                                // A failed refresh or first load swaps in the no-data view with a
                                // "no messages yet" text. A failed load-more leaves the rows
                                // already shown untouched.
                                if (viewRefreshState != ViewRefreshState.LoadMore) {
                                    layoutNoDataRoot.setVisibility(View.VISIBLE);
                                    xt_active_spring.setVisibility(View.GONE);
                                    tvNoData.setText("您还没有消息哦");
                                }
                            }

                            @Override
                            public void onError(Throwable ex, boolean isOnCallback) {
                                xt_active_spring.onFinishFreshAndLoad();
                                LogHelper.e(ex.getMessage());
                                if (viewRefreshState != ViewRefreshState.LoadMore) {
                                    layoutNoDataRoot.setVisibility(View.VISIBLE);
                                    xt_active_spring.setVisibility(View.GONE);
                                    tvNoData.setText("您还没有消息哦");
                                }
                            }

                            @Override
                            public void onFinished() {
                            }

                            @Override
                            public void onSuccess(ResultBody<List<ActiveList>> result) {
                                xt_active_spring.onFinishFreshAndLoad();
                                if (result.getCode() == ResultBody.SUCCESS) {
                                    List<ActiveList> activeLists = result.getData();
                                    // After onLoadmore, isReset is false: new rows are appended
                                    // and an empty page changes nothing on screen. After onRefresh
                                    // or the first load, isReset is true: the list is replaced,
                                    // and an empty result shows the no-data view instead of the
                                    // list.
                                    boolean isReset = viewRefreshState != ViewRefreshState.LoadMore;
                                    adapter.setDataChanged(activeLists, isReset);
                                    if (isReset) {
                                        if (!activeLists.isEmpty()) {
                                            layoutNoDataRoot.setVisibility(View.GONE);
                                            xt_active_spring.setVisibility(View.VISIBLE);
                                        } else {
                                            layoutNoDataRoot.setVisibility(View.VISIBLE);
                                            tvNoData.setText("您还没有消息哦");
                                            xt_active_spring.setVisibility(View.GONE);
                                        }
                                    }
                                } else {
                                    // A non-success code only shows the server's message; the list
                                    // and empty view are left as they were.
                                    ToastHelper.show(result.getMsg());
                                }
                            }
                        });
    }

    @Override
    public void onLoadmore() {
        // The state is set before the request because getActiveList reads it both for the page
        // number and again when the reply arrives.
        viewRefreshState = ViewRefreshState.LoadMore;
        getActiveList();
    }

    @Override
    public void onRefresh() {
        viewRefreshState = ViewRefreshState.Refresh;
        getActiveList();
    }

    public void setOnItemClickCallback(Callback.Callable<ActiveList> onItemClickCallback) {
        this.onItemClickCallback = onItemClickCallback;
    }
}
