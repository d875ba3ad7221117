/*
 * Shows the customer-service help screen: a list of question categories fetched from the server
 * with the user's token, plus entries for contacting support and for sending feedback. initData
 * posts the token to the question-type endpoint, parses the reply with QuestionTypeList.format and
 * hands a successful list to the shared adapter, while initView attaches that adapter to the
 * ListView. Tapping a category makes a container visible and swaps a QuestionListFragment into it
 * through the child fragment manager. That fragment's back callback empties and hides the
 * container again.
 */
package com.ixtalor.sdk.ui.customer;

import android.graphics.Typeface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.widget.MaterialToolBar;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.QuestionTypeList;
import com.ixtalor.sdk.ui.common.CustomerServiceDialog;
import com.ixtalor.sdk.ui.customer.adapter.QuestionTypeAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomerServiceFragment extends BaseFragment {

    /**
     * Shared by initView, which attaches it to the list, and by the network callback in initData,
     * which fills it. Because the field is final, the list and the callback always refer to the
     * same adapter.
     */
    private final QuestionTypeAdapter adapter = new QuestionTypeAdapter();
    /**
     * Hosts the question-list child fragment; it is assigned in initView, made visible on an item
     * click and hidden again by the child's back callback.
     */
    private FrameLayout containerView;

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_customer_service";
    }

    @Override
    protected void initData() {
        // Without a token no request is made: a "please log in first" toast is shown and the
        // adapter is not touched.
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("token", token);

        ClientRequest.with().post(
                HostConstants.getQuestionType,
                params,
                new Callback.PrepareCallback<String, ResultBody<List<QuestionTypeList>>>() {
                    @Override
                    public ResultBody<List<QuestionTypeList>> prepare(String loadData)
                            throws Throwable {
                        // Runs on the raw response string before onSuccess;
                        // QuestionTypeList.format turns it into a result body that holds the
                        // category list.
                        return QuestionTypeList.format(loadData);
                    }

                    @Override
                    public void onError(Throwable t, boolean isOnCallback) {
                        // Failures are only logged, so the user sees no message and the category
                        // list stays as it was.
                        LogHelper.e(t.getMessage());
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException e) {
                        LogHelper.e(e.getMessage());
                    }

                    @Override
                    public void onSuccess(ResultBody<List<QuestionTypeList>> result) {
                        // A reply with any code other than SUCCESS is dropped without a message.
                        if (result.getCode() == ResultBody.SUCCESS) {
                            List<QuestionTypeList> data = result.getData();
                            adapter.setDataChanged(data);
                        }
                    }

                    @Override
                    public void onFinished() {
                    }
                });

    }

    @Override
    protected void initView(View rootView) {
        MaterialToolBar toolBar = findViewById(rootView, "customer_service_toolbar");
        toolBar.setTitleStyle(Typeface.BOLD);
        toolBar.setTitleCentered(false);
        toolBar.setTitle("常见问题");

        containerView = findViewById(rootView, "customer_service_container");

        ListView listView = findViewById(rootView, "xt_question_list_view");
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The container is made visible before the child fragment is placed into it; the
                // back callback below undoes this.
                containerView.setVisibility(View.VISIBLE);
                // 获取当前点击并且选中的item信息
                QuestionTypeList item = adapter.getItem(position);
                // The simple class name serves as the transaction tag. replace removes any list
                // fragment already in the container, so only one category is open at a time.
                String tag = QuestionListFragment.class.getSimpleName();
                QuestionListFragment questionListFragment = new QuestionListFragment();
                questionListFragment.setArguments(QuestionListFragment.toBundle(item));
                // commitAllowingStateLoss lets the transaction go through even after the host's
                // state has been saved, but the change is then not restored with that state.
                getChildFragmentManager().beginTransaction().replace(
                        containerView.getId(), questionListFragment, tag
                ).commitAllowingStateLoss();

                // The commit is queued rather than run at once, so this callback is set before the
                // child's view and toolbar exist to call it.
                questionListFragment.setOnBackCallback(new Runnable() {
                    @Override
                    public void run() {
                        containerView.removeAllViews();
                        containerView.setVisibility(View.GONE);
                    }
                });
            }
        });

        // 点击联系客服的时候
        findViewById(rootView, "xt_ll_customer").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog instance is created on each tap and attached to this fragment's
                // child fragment manager.
                new CustomerServiceDialog().showDialog(getChildFragmentManager());
            }
        });

        //点击意见反馈的时候
        findViewById(rootView, "xt_ll_feedback").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedbackDialog feedbackDialog = new FeedbackDialog();
                if (feedbackDialog.isVisible()) {
                    feedbackDialog.dismissAllowingStateLoss();
                }
                // Showing the dialog through the child fragment manager ties it to this fragment's
                // lifecycle.
                feedbackDialog.showDialog(getChildFragmentManager());
            }
        });
    }


}
