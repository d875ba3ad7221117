/*
 * Shows the signed-in user's feedback entries as a pull-to-refresh list with paging. initData and
 * both spring-view listener methods call getFeedBackList. That method posts the token, the user id
 * and a page number taken from the paging helper for the current viewRefreshState. The response
 * handlers read the same field to decide whether to switch between the list and the empty-state
 * layout. Tapping an entry that has a reply forwards it to the callback given to getDefault and
 * marks it read in the adapter; an entry with no reply only shows a toast.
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
import com.ixtalor.sdk.data.model.FeedBackList;
import com.ixtalor.sdk.ui.msg.adapter.FeedBackListAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedBackListFragment extends BaseFragment implements SpringView.OnFreshListener {
    private final PagingHelper paging = PagingHelper.create();
    private final FeedBackListAdapter adapter = new FeedBackListAdapter();

    /**
     * Starts as Default, so the first load from initData is handled like a refresh. onRefresh and
     * onLoadmore overwrite it before each request, and nothing resets it afterwards.
     */
    private ViewRefreshState viewRefreshState = ViewRefreshState.Default;
    private Callback.Callable<FeedBackList> onItemClickCallback;
    private SpringView xt_feedback_spring;
    private RelativeLayout layoutNoDataRoot;
    private TextView tvNoData;

    /**
     * Factory that wires only the item-click callback; this fragment reads no arguments.
     */
    public static FeedBackListFragment getDefault(Callback.Callable<FeedBackList> onCallback) {
        final FeedBackListFragment fragment = new FeedBackListFragment();
        fragment.setOnItemClickCallback(onCallback);
        return fragment;
    }

    /**
     * Every outcome below, including the not-logged-in path, calls onFinishFreshAndLoad so the
     * spring view's loading animation is stopped.
     */
    private void getFeedBackList() {
        String authUid = AccountManager.with().getUid();
        String authToken = AccountManager.with().getToken();
        // Both uid and token are required; if either is missing, the request is skipped.
        if (TextHelper.isEmpty(authToken) || TextHelper.isEmpty(authUid)) {
            xt_feedback_spring.onFinishFreshAndLoad();
            ToastHelper.show("请先登录");
        } else {
            Map<String, String> postParams = new HashMap<>();
            postParams.put("token", authToken);
            postParams.put("user_play", authUid);
            // The page number is whatever the paging helper returns for the current state.
            postParams.put("page", String.valueOf(paging.getCurrentPage(viewRefreshState)));
            ClientRequest.with().post(HostConstants.getFeedBack, postParams, new Callback.PrepareCallback<String, ResultBody<List<FeedBackList>>>() {
                @Override
                public void onCancelled(Callback.CancelledException e) {
                    xt_feedback_spring.onFinishFreshAndLoad();
                    LogHelper.e(e.getMessage());
                    // A failure during a load-more keeps the list already shown. A failure on the
                    // first load or on a refresh hides the list and shows the empty-state layout
                    // with its no-messages text.
                    if (viewRefreshState != ViewRefreshState.LoadMore){
                        layoutNoDataRoot.setVisibility(View.VISIBLE);
                        xt_feedback_spring.setVisibility(View.GONE);
                        tvNoData.setText("您还没有消息哦");
                    }
                }

                @Override
                public void onError(Throwable e, boolean isOnCallback) {
                    xt_feedback_spring.onFinishFreshAndLoad();
                    LogHelper.e(e.getMessage());
                    if (viewRefreshState != ViewRefreshState.LoadMore){
                        layoutNoDataRoot.setVisibility(View.VISIBLE);
                        xt_feedback_spring.setVisibility(View.GONE);
                        tvNoData.setText("您还没有消息哦");
                    }
                }

                @Override
                public void onFinished() {

                }

                @Override
                public void onSuccess(ResultBody<List<FeedBackList>> result) {
                    xt_feedback_spring.onFinishFreshAndLoad();
                    if (result.getCode() == ResultBody.SUCCESS) {
                        List<FeedBackList> list = result.getData();
                        // After onLoadmore the state is LoadMore, so isRefresh is false and the
                        // layout visibility is left alone. On the first load (Default) or after
                        // onRefresh, it is true.
                        boolean isRefresh = viewRefreshState != ViewRefreshState.LoadMore;

                        // The second argument tells the adapter whether this page comes from a
                        // refresh or a load-more.
                        adapter.setDataChanged(result.getData(), isRefresh);
                        if (isRefresh) {
                            // On a refresh only, the page's emptiness picks the layout: a
                            // non-empty page shows the list, and an empty one shows the
                            // no-messages view in its place.
                            if (!list.isEmpty()) {
                                layoutNoDataRoot.setVisibility(View.GONE);
                                xt_feedback_spring.setVisibility(View.VISIBLE);
                            } else {
                                layoutNoDataRoot.setVisibility(View.VISIBLE);
                                tvNoData.setText("您还没有消息哦");
                                xt_feedback_spring.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        // A non-success code keeps the current views and only shows the server's
                        // message; the spring animation was already stopped above.
                        ToastHelper.show(result.getMsg());
                    }
                }

                @Override
                public ResultBody<List<FeedBackList>> prepare(String rawResult) throws Throwable {
                    // Parsing of the raw response is handed to FeedBackList.format, whose result
                    // is what onSuccess receives.
                    return FeedBackList.format(rawResult);
                }
            });
        }
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_feedback_list";
    }

    @Override
    protected void initData() {
        getFeedBackList();
    }

    @Override
    protected void initView(View rootView) {
        xt_feedback_spring = findViewById(rootView, "xt_feedback_spring");
        ListView listView = findViewById(rootView, "xt_feedback_list");
        listView.setAdapter(adapter);
        layoutNoDataRoot = findViewById(rootView, "xt_layout_no_data_root");
        tvNoData = findViewById(rootView, "xt_tv_no_data");
        ImageView ivNoDataIcon = findViewById(rootView, "xt_iv_no_data_icon");
        // The drawable is looked up by resource name through getDrawableId, like the view ids in
        // this method.
        ivNoDataIcon.setImageResource(getDrawableId("xt_no_data_msg"));
        // This fragment is the spring view's listener, so its refresh and load-more gestures reach
        // onRefresh and onLoadmore below.
        xt_feedback_spring.setListener(this);
        xt_feedback_spring.setType(SpringView.Type.FOLLOW);
        xt_feedback_spring.setHeader(new SimpleHeader(getActivity()));
        xt_feedback_spring.setFooter(new SimpleFooter(getActivity()));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LogHelper.e("点击了第" + position + "个");
                FeedBackList feedBackList = adapter.getItem(position);
                // An entry with status 0 gets a no-reply toast and is neither forwarded nor marked
                // read.
                if (feedBackList.getStatus() == 0){
                    ToastHelper.show("该问题暂无回复！");
                }else{
                    if (onItemClickCallback != null) {
                        onItemClickCallback.call(feedBackList);
                    }
                    // The entry is marked read after the callback runs, and it is marked even when
                    // no callback is set.
                    adapter.setMsgReadStatus(position);
                }
            }
        });
    }

    @Override
    public void onLoadmore() {
        // The state must be set before the request because both the page number and the response
        // handlers read it.
        viewRefreshState = ViewRefreshState.LoadMore;
        getFeedBackList();
    }

    @Override
    public void onRefresh() {
        viewRefreshState = ViewRefreshState.Refresh;
        getFeedBackList();
    }

    public void setOnItemClickCallback(Callback.Callable<FeedBackList> onCallback) {
        this.onItemClickCallback = onCallback;
    }
}
