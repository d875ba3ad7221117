/*
 * Shows the paged questions of one category and opens a detail view for a tapped question.
 * initData reads the QuestionTypeList from the arguments, stores its id, puts its name in the
 * toolbar and makes the first load. The SpringView calls onRefresh and onLoadmore on this fragment
 * as its listener; each sets viewRefreshState and reloads. loadQuestionList gets the page number
 * for that state from PagingHelper, posts the token, page and type id, and hands the rows to the
 * adapter with a flag that tells load-more apart from the other states. Detail and back navigation
 * use the same container-and-callback scheme as the category screen.
 */
package com.ixtalor.sdk.ui.customer;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.PagingHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewRefreshState;
import com.ixtalor.core.widget.MaterialToolBar;
import com.ixtalor.core.widget.spring.SimpleFooter;
import com.ixtalor.core.widget.spring.SimpleHeader;
import com.ixtalor.core.widget.spring.SpringView;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.QuestionList;
import com.ixtalor.sdk.data.model.QuestionTypeList;
import com.ixtalor.sdk.ui.customer.adapter.QuestionListAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuestionListFragment extends BaseFragment implements SpringView.OnFreshListener {
    private static final String EXTRA_QUESTION_TYPE = "question_type";
    /**
     * Turns viewRefreshState into the page number sent with each request.
     */
    private final PagingHelper paging = PagingHelper.create();
    private final QuestionListAdapter adapter = new QuestionListAdapter();
    /**
     * Default until the first refresh or load-more. onRefresh and onLoadmore set it before each
     * reload, and it is read both when the request is built and when the reply arrives, so it
     * holds the state of the latest request.
     */
    private ViewRefreshState viewRefreshState = ViewRefreshState.Default;

    private FrameLayout containerView;
    private MaterialToolBar toolBar;
    private Runnable onBackCallback;
    private SpringView springView;
    /**
     * Category id from the arguments, sent as type_id; it stays 0 if the arguments carried no
     * category.
     */
    private int typeId;

    public static Bundle toBundle(QuestionTypeList typeList) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_QUESTION_TYPE, typeList);
        return bundle;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_question_list";
    }

    @Override
    protected void initData() {
        Bundle argument = getArguments();
        if (null == argument) {
            argument = Bundle.EMPTY;
        }

        // 反序列化
        QuestionTypeList typeList = argument.getParcelable(EXTRA_QUESTION_TYPE);
        // Without a category the toolbar gets no title and nothing loads until the SpringView
        // triggers a refresh or load-more.
        if (typeList == null) {
            return;
        }

        typeId = typeList.getId();
        // toolBar is assigned only in initView, so initView has to run before initData.
        toolBar.setTitle(typeList.getTypename());

        loadQuestionList();
    }

    @Override
    protected void initView(View rootView) {
        toolBar = findViewById(rootView, "question_list_toolbar");
        toolBar.setTitleSize(16);
        toolBar.setTitleCentered(false);

        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onBackCallback != null) {
                    onBackCallback.run();
                }
            }
        });

        containerView = findViewById(rootView, "xt_question_container");

        springView = findViewById(rootView, "xt_question_info_spring_view");
        springView.setType(SpringView.Type.FOLLOW);
        springView.setHeader(new SimpleHeader(getActivity()));
        springView.setFooter(new SimpleFooter(getActivity()));
        // Registers this fragment, whose onRefresh and onLoadmore drive the reloads.
        springView.setListener(this);

        ListView listView = findViewById(rootView, "xt_question_info_list_view");
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                containerView.setVisibility(View.VISIBLE);
                QuestionList item = adapter.getItem(position);
                QuestionDetailFragment questionDetailFragment = new QuestionDetailFragment();
                questionDetailFragment.setArguments(QuestionDetailFragment.toBundle(item));
                // No tag is given here, unlike on the category screen; replace still removes any
                // earlier detail fragment from the container.
                getChildFragmentManager().beginTransaction().replace(
                        containerView.getId(), questionDetailFragment
                ).commitAllowingStateLoss();
                // The commit is only queued, so this callback is in place before the detail
                // fragment's toolbar can call it; it hides the container and then clears its
                // views.
                questionDetailFragment.setOnBackCallback(new Runnable() {
                    @Override
                    public void run() {
                        containerView.setVisibility(View.GONE);
                        containerView.removeAllViews();
                    }
                });
            }
        });
    }

    @Override
    public void onLoadmore() {
        viewRefreshState = ViewRefreshState.LoadMore;
        loadQuestionList();
    }

    @Override
    public void onRefresh() {
        viewRefreshState = ViewRefreshState.Refresh;
        loadQuestionList();
    }

    private void loadQuestionList() {
        // The page number comes from the paging helper, which receives the current state; this
        // method keeps no page counter of its own.
        int page = paging.getCurrentPage(viewRefreshState);
        String token = AccountManager.with().getToken();

        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("page", String.valueOf(page));
        params.put("type_id", String.valueOf(typeId));

        ClientRequest.with().post(
                HostConstants.getQuestion,
                params,
                new Callback.PrepareCallback<String, ResultBody<List<QuestionList>>>() {
                    @Override
                    public ResultBody<List<QuestionList>> prepare(String loadData) throws Throwable {
                        return QuestionList.format(loadData);
                    }

                    @Override
                    public void onError(Throwable t, boolean isOnCallback) {
                        // The spring view's refresh or load indicator is ended first on error, on
                        // cancellation and on success.
                        springView.onFinishFreshAndLoad();
                        ToastHelper.show("网络异常");
                        LogHelper.e(t.getMessage());
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException e) {
                        springView.onFinishFreshAndLoad();
                        ToastHelper.show("网络异常");
                        LogHelper.e(e.getMessage());
                    }

                    @Override
                    public void onSuccess(ResultBody<List<QuestionList>> result) {
                        springView.onFinishFreshAndLoad();
                        if (result.getCode() == ResultBody.SUCCESS) {
                            List<QuestionList> dataList = result.getData();
                            // The flag is true for Default and Refresh and false only for
                            // LoadMore, so the first load and a refresh pass true while a
                            // load-more passes false.
                            adapter.setDataChanged(dataList, viewRefreshState != ViewRefreshState.LoadMore);
                        } else {
                            // Any non-SUCCESS code is reported with the "no more" toast, and the
                            // adapter keeps its current rows.
                            ToastHelper.show("没有更多啦~");
                        }
                    }

                    @Override
                    public void onFinished() {
                    }
                });
    }

    /**
     * Set on the committed instance by the parent; it is not saved in the arguments, so a fragment
     * the system recreates has no callback.
     */
    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }
}
