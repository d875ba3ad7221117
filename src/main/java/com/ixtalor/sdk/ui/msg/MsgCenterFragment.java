package com.ixtalor.sdk.ui.msg;

import android.app.Fragment;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.widget.viewpager.FragmentPageAdapter;
import com.ixtalor.core.widget.viewpager.OnFragmentResult;
import com.ixtalor.core.widget.viewpager.ViewPager;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.ActiveList;
import com.ixtalor.sdk.data.model.FeedBackList;
import com.ixtalor.sdk.data.model.NoticeList;
import com.ixtalor.sdk.ui.menu.callback.OnMenuRefreshCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MsgCenterFragment extends BaseFragment implements View.OnClickListener {
    private RelativeLayout tabNotice, tabActive, tabFeedback;
    private View tabNoticeTips, tabNoticeIndicator;
    private View tabActiveTips, tabActiveIndicator;
    private View tabFeedbackTips, tabFeedbackIndicator;
    private ViewPager viewPager;
    private FrameLayout containerView;
    private OnMenuRefreshCallback onMenuRefreshCallback;

    private FragmentPageAdapter createAdapter() {
        FragmentPageAdapter adapter = new FragmentPageAdapter(getChildFragmentManager());
        adapter.setDataChanged(new OnFragmentResult() {
            @Override
            public Fragment createFragment() {
                return NoticeListFragment.getDefault(new Callback.Callable<NoticeList>() {
                    @Override
                    public void call(NoticeList noticeList) {
                        showNoticeDetail(noticeList);
                    }
                });
            }

            @Override
            public String createTitle() {
                return "公告";
            }
        }, new OnFragmentResult() {
            @Override
            public Fragment createFragment() {
                return ActiveListFragment.getDefault(new Callback.Callable<ActiveList>() {
                    @Override
                    public void call(ActiveList activeList) {
                        showActiveDetail(activeList);
                    }
                });
            }

            @Override
            public String createTitle() {
                return "活动";
            }
        }, new OnFragmentResult() {
            @Override
            public Fragment createFragment() {
                return FeedBackListFragment.getDefault(new Callback.Callable<FeedBackList>() {
                    @Override
                    public void call(FeedBackList feedBackList) {
                        showFeedBackDetail(feedBackList);
                    }
                });
            }

            @Override
            public String createTitle() {
                return "回复";
            }
        });
        return adapter;
    }

    private void getActiveMessageBadgeCount() {
        String authToken = AccountManager.with().getToken();
        if (TextHelper.isEmpty(authToken)) {
            ToastHelper.show("请先登录");
        } else {
            ClientRequest.with().post(HostConstants.getSysActivity,
                    getMessageBadgeCountParams(authToken),
                    new MsgReadStatusCallback(new Callback.Callable<ResultBody<Pair<Integer, Integer>>>() {
                        @Override
                        public void call(ResultBody<Pair<Integer, Integer>> result) {
                            tabActiveTips.setVisibility(result.getData().first - result.getData().second > 0 ? View.VISIBLE : View.GONE);
                        }
                    }));
        }
    }

    private void getFeedBackMessageBadgeCount() {
        String authToken = AccountManager.with().getToken();
        if (TextHelper.isEmpty(authToken)) {
            ToastHelper.show("请先登录");
        } else {
            ClientRequest.with().post(HostConstants.getFeedBack,
                    getMessageBadgeCountParams(authToken),
                    new MsgReadStatusCallback(new Callback.Callable<ResultBody<Pair<Integer, Integer>>>() {
                        @Override
                        public void call(ResultBody<Pair<Integer, Integer>> result) {
                            tabFeedbackTips.setVisibility(result.getData().first - result.getData().second > 0 ? View.VISIBLE : View.GONE);
                        }
                    }));
        }
    }

    private Map<String, String> getMessageBadgeCountParams(String authToken) {
        Map<String, String> postParams = new HashMap<>();
        postParams.put("page", "1");
        postParams.put("token", authToken);
        return postParams;
    }

    private void getNoticeMessageBadgeCount() {
        String authToken = AccountManager.with().getToken();
        if (TextHelper.isEmpty(authToken)) {
            ToastHelper.show("请先登录");
        } else {
            ClientRequest.with().post(HostConstants.getMessageList,
                    getMessageBadgeCountParams(authToken),
                    new MsgReadStatusCallback(new Callback.Callable<ResultBody<Pair<Integer, Integer>>>() {
                        @Override
                        public void call(ResultBody<Pair<Integer, Integer>> result) {
                            tabNoticeTips.setVisibility(result.getData().first - result.getData().second > 0 ? View.VISIBLE : View.GONE);
                        }
                    }));
        }
    }

    private void setTabSelected(int position, boolean setCurrItem) {
        switch (position) {
            case 0:
                tabNoticeIndicator.setVisibility(View.VISIBLE);
                tabActiveIndicator.setVisibility(View.GONE);
                tabFeedbackIndicator.setVisibility(View.GONE);
                break;
            case 1:
                tabNoticeIndicator.setVisibility(View.GONE);
                tabActiveIndicator.setVisibility(View.VISIBLE);
                tabFeedbackIndicator.setVisibility(View.GONE);
                break;
            case 2:
                tabNoticeIndicator.setVisibility(View.GONE);
                tabActiveIndicator.setVisibility(View.GONE);
                tabFeedbackIndicator.setVisibility(View.VISIBLE);
                break;
        }
        if (setCurrItem) {
            viewPager.setCurrentItem(position, false);
        }
    }

    private void showActiveDetail(ActiveList activeList) {
        containerView.removeAllViews();
        containerView.setVisibility(View.VISIBLE);
        ActiveDetailFragment fragment = new ActiveDetailFragment();
        fragment.setArguments(ActiveDetailFragment.toBundle(activeList));
        fragment.setOnBackCallback(new Runnable() {
            @Override
            public void run() {
                containerView.removeAllViews();
                containerView.setVisibility(View.GONE);
                if (onMenuRefreshCallback != null) {
                    onMenuRefreshCallback.onMenuRefreshBadge();
                }
                getActiveMessageBadgeCount();
            }
        });
        getChildFragmentManager().beginTransaction()
                .replace(containerView.getId(), fragment)
                .commitAllowingStateLoss();
    }

    private void showFeedBackDetail(FeedBackList feedBackList) {
        containerView.removeAllViews();
        containerView.setVisibility(View.VISIBLE);
        FeedBackDetailFragment fragment = new FeedBackDetailFragment();
        fragment.setArguments(FeedBackDetailFragment.toBundle(feedBackList));
        fragment.setOnBackCallback(new Runnable() {
            @Override
            public void run() {
                containerView.removeAllViews();
                containerView.setVisibility(View.GONE);
                if (onMenuRefreshCallback != null) {
                    onMenuRefreshCallback.onMenuRefreshBadge();
                }
                getFeedBackMessageBadgeCount();
            }
        });
        getChildFragmentManager().beginTransaction()
                .replace(containerView.getId(), fragment)
                .commitAllowingStateLoss();
    }

    private void showNoticeDetail(NoticeList noticeList) {
        containerView.removeAllViews();
        containerView.setVisibility(View.VISIBLE);
        NoticeDetailFragment fragment = new NoticeDetailFragment();
        fragment.setArguments(NoticeDetailFragment.toBundle(noticeList));
        fragment.setOnBackCallback(new Runnable() {
            @Override
            public void run() {
                containerView.removeAllViews();
                containerView.setVisibility(View.GONE);
                if (onMenuRefreshCallback != null) {
                    onMenuRefreshCallback.onMenuRefreshBadge();
                }
                getNoticeMessageBadgeCount();
            }
        });
        getChildFragmentManager().beginTransaction()
                .replace(containerView.getId(), fragment)
                .commitAllowingStateLoss();
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_msg_center";
    }

    @Override
    protected void initData() {
        getNoticeMessageBadgeCount();
        getActiveMessageBadgeCount();
        getFeedBackMessageBadgeCount();
    }

    @Override
    protected void initView(View rootView) {
        tabNotice = findViewById(rootView, "msg_center_tab_notice");
        tabNotice.setOnClickListener(this);
        tabNoticeTips = findViewById(rootView, "msg_center_tab_notice_tips");
        tabNoticeIndicator = findViewById(rootView, "msg_center_tab_notice_indicator");
        tabActive = findViewById(rootView, "msg_center_tab_active");
        tabActive.setOnClickListener(this);
        tabActiveTips = findViewById(rootView, "msg_center_tab_active_tips");
        tabActiveIndicator = findViewById(rootView, "msg_center_tab_active_indicator");
        tabFeedback = findViewById(rootView, "msg_center_tab_feedback");
        tabFeedback.setOnClickListener(this);
        tabFeedbackTips = findViewById(rootView, "msg_center_tab_feedback_tips");
        tabFeedbackIndicator = findViewById(rootView, "msg_center_tab_feedback_indicator");

        viewPager = findViewById(rootView, "msg_center_view_pager");
        FragmentPageAdapter pageAdapter = createAdapter();
        viewPager.setAdapter(pageAdapter);
        viewPager.setOffscreenPageLimit(pageAdapter.getCount());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setTabSelected(position, false);
            }
        });

        containerView = findViewById(rootView, "msg_center_container");

        setTabSelected(0, true);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == tabNotice.getId()) {
            setTabSelected(0, true);
        } else if (view.getId() == tabActive.getId()) {
            setTabSelected(1, true);
        } else if (view.getId() == tabFeedback.getId()) {
            setTabSelected(2, true);
        }
    }

    public MsgCenterFragment setOnMenuRefreshCallback(OnMenuRefreshCallback callback) {
        this.onMenuRefreshCallback = callback;
        return this;
    }

    // Parses the response into a pair of (total, readTotal) message counts.
    private static class MsgReadStatusCallback implements Callback.PrepareCallback<String, ResultBody<Pair<Integer, Integer>>> {
        private final Callback.Callable<ResultBody<Pair<Integer, Integer>>> onCallback;

        public MsgReadStatusCallback(Callback.Callable<ResultBody<Pair<Integer, Integer>>> onCallback) {
            this.onCallback = onCallback;
        }

        @Override
        public void onCancelled(Callback.CancelledException e) {

        }

        @Override
        public void onError(Throwable e, boolean isOnCallback) {

        }

        @Override
        public void onFinished() {

        }

        @Override
        public void onSuccess(ResultBody<Pair<Integer, Integer>> result) {
            if (onCallback != null) {
                onCallback.call(result);
            }
        }

        @Override
        public ResultBody<Pair<Integer, Integer>> prepare(String rawResult) throws Throwable {
            ResultBody<Pair<Integer, Integer>> result;
            JSONObject json = new JSONObject(rawResult);
            int code = json.optInt("code");
            String msg = json.optString("msg");
            if (json.has("data") && json.optJSONObject("data") != null) {
                JSONObject data = json.optJSONObject("data");
                int total = data != null ? data.optInt("total") : 0;
                int readTotal = data != null ? data.optInt("readTotal") : 0;
                result = ResultBody.create(Pair.create(total, readTotal), code, msg);
            } else {
                result = ResultBody.create(code, msg);
            }
            return result;
        }
    }
}
