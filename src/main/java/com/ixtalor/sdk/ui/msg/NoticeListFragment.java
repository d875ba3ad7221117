/*
 * Shows the signed-in user's notices as a paged, pull-to-refresh ListView. viewRefreshState
 * records why the current request was made: Default for the first load from initData, Refresh for
 * a pull-down and LoadMore for a pull-up. getNoticeList reads it to get the page from
 * PagingHelper. Each response callback reads it again to choose between replacing and appending
 * rows, and to decide whether to update the empty-state layout. Tapping a row passes it to the
 * callback given to getDefault and marks it read in the adapter.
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
import com.ixtalor.sdk.data.model.NoticeList;
import com.ixtalor.sdk.ui.msg.adapter.NoticeListAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoticeListFragment extends BaseFragment implements SpringView.OnFreshListener{

    /**
     * Turns the current refresh state into the page number sent with each request.
     */
    private final PagingHelper paging = PagingHelper.create();
    private final NoticeListAdapter adapter = new NoticeListAdapter();
    /**
     * Starts as Default, so the first load from initData counts as a fresh load, just like
     * Refresh.
     */
    private ViewRefreshState viewRefreshState = ViewRefreshState.Default;
    private Callback.Callable<NoticeList> onItemClickCallback;

    /**
     * The only way to set the item-click callback, since setOnItemClickCallback is private; with a
     * null callback, taps only mark rows read.
     */
    public static NoticeListFragment getDefault(Callback.Callable<NoticeList> callback) {
        NoticeListFragment fragment = new NoticeListFragment();
        fragment.setOnItemClickCallback(callback);
        return fragment;
    }

    /**
     * 获取消息列表
     */
    private void getNoticeList() {
        String token = AccountManager.with().getToken();
        String uid = AccountManager.with().getUid();
        if (TextHelper.isEmpty(token) || TextHelper.isEmpty(uid)){
            // The spring indicator is stopped even though no request is sent, so a pull gesture
            // does not keep its loading indicator.
            xt_notice_spring.onFinishFreshAndLoad();
            ToastHelper.show("请先登录");
        }else {
            // The page depends on viewRefreshState, which onRefresh and onLoadmore set just before
            // calling here.
            int currentPage = paging.getCurrentPage(viewRefreshState);
            Map<String, String> params = new HashMap<>();
            params.put("token",token);
            params.put("user_play",uid);
            params.put("page", String.valueOf(currentPage));

            ClientRequest.with().post(HostConstants.getMessageList, params, new Callback.PrepareCallback<String, ResultBody<List<NoticeList>>>(){

                @Override
                public ResultBody<List<NoticeList>> prepare(String result) throws Throwable {
                    return NoticeList.format(result);
                }

                @Override
                public void onSuccess(ResultBody<List<NoticeList>> result) {
                    // Called before the code check so the pull indicator stops whether or not the
                    // server reports success.
                    xt_notice_spring.onFinishFreshAndLoad();
                    if (result.getCode() == ResultBody.SUCCESS){
                        List<NoticeList> body = result.getData();
                        // Default and Refresh both count as fresh, so the adapter is cleared
                        // before adding rows; LoadMore appends. Example: with 20 rows shown, a
                        // LoadMore returning 10 leaves 30, while a Refresh returning 10 leaves 10.
                        boolean isFreshState = viewRefreshState != ViewRefreshState.LoadMore;
                        adapter.setDataChanged(result.getData(), isFreshState);
                        // Only a fresh load decides the empty state, so an empty LoadMore page
                        // keeps the rows already shown.
                        if (isFreshState) {
                            if (!body.isEmpty()) {
                                layoutNoDataRoot.setVisibility(View.GONE);
                                xt_notice_spring.setVisibility(View.VISIBLE);
                            } else {
                                layoutNoDataRoot.setVisibility(View.VISIBLE);
                                tvNoData.setText("您还没有消息哦");
                                xt_notice_spring.setVisibility(View.GONE);
                            }
                        }
                    }else {
                        // A non-success code leaves the list and the empty-state layout unchanged.
                        ToastHelper.show(result.getMsg());
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    xt_notice_spring.onFinishFreshAndLoad();
                    LogHelper.e(ex.getMessage());
                    // A failed fresh load hides the list and shows the same no-messages
                    // placeholder as an empty result; a failed LoadMore keeps the existing rows.
                    if (viewRefreshState != ViewRefreshState.LoadMore) {
                        layoutNoDataRoot.setVisibility(View.VISIBLE);
                        xt_notice_spring.setVisibility(View.GONE);
                        tvNoData.setText("您还没有消息哦");
                    }
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    xt_notice_spring.onFinishFreshAndLoad();
                    LogHelper.e(cex.getMessage());
                    if (viewRefreshState != ViewRefreshState.LoadMore) {
                        layoutNoDataRoot.setVisibility(View.VISIBLE);
                        xt_notice_spring.setVisibility(View.GONE);
                        tvNoData.setText("您还没有消息哦");
                    }
                }

                @Override
                public void onFinished() {

                }
            });
        }

    }

    /**
     * Bound in initView and used by the response callbacks, so initView must run before any
     * response arrives.
     */
    private RelativeLayout layoutNoDataRoot;
    private TextView tvNoData;
    private SpringView xt_notice_spring;

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_notice_list";
    }

    @Override
    protected void initData() {
        getNoticeList();
    }

    @Override
    protected void initView(View view) {
        xt_notice_spring = findViewById(view, "xt_notice_spring");
        ListView listView = findViewById(view, "xt_notice_list");
        listView.setAdapter(adapter);
        layoutNoDataRoot = findViewById(view, "xt_layout_no_data_root");
        tvNoData = findViewById(view, "xt_tv_no_data");
        ImageView ivNoData = findViewById(view, "xt_iv_no_data_icon");
        ivNoData.setImageResource(getDrawableId("xt_no_data_msg"));
        // This fragment receives onRefresh and onLoadmore; the FOLLOW type with the simple header
        // and footer supplies the pull indicators.
        xt_notice_spring.setListener(this);
        xt_notice_spring.setType(SpringView.Type.FOLLOW);
        xt_notice_spring.setHeader(new SimpleHeader(getActivity()));
        xt_notice_spring.setFooter(new SimpleFooter(getActivity()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onItemClickCallback != null) {
                    // The callback gets the adapter's row at the tapped position. The row is then
                    // marked read only in the local list, with no server request, and the list
                    // redraws.
                    onItemClickCallback.call(adapter.getItem(position));
                }
                adapter.setMsgReadStatus(position);
            }
        });
    }

    @Override
    public void onLoadmore() {
        // The state is set before getNoticeList because both the page lookup and this request's
        // response callbacks read the field.
        viewRefreshState = ViewRefreshState.LoadMore;
        getNoticeList();
    }

    @Override
    public void onRefresh() {
        viewRefreshState = ViewRefreshState.Refresh;
        getNoticeList();
    }

    private void setOnItemClickCallback(Callback.Callable<NoticeList> onItemClickCallback) {
        this.onItemClickCallback = onItemClickCallback;
    }

}
