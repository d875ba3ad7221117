/*
 * Shows one feedback entry and its reply. The host passes the entry through toBundle. initData
 * posts that entry's id and the saved login token to the feedback-detail endpoint, and the parsed
 * reply fills four text views bound in initView. The success handler writes to those views, so
 * they must already be bound when a response arrives. Toolbar navigation is handed to a Runnable
 * that the host sets through setOnBackCallback; if none is set, tapping it does nothing.
 */
package com.ixtalor.sdk.ui.msg;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.widget.MaterialToolBar;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.FeedBackDetail;
import com.ixtalor.sdk.data.model.FeedBackList;

import java.util.HashMap;
import java.util.Map;

public class FeedBackDetailFragment extends BaseFragment {
    /**
     * Bundle key shared by toBundle and initData; both must use it for the entry to round-trip.
     */
    private static final String EXTRA_FEED_BACK_DETAIL = "feed_back_detail";

    private Runnable onBackCallback;
    private TextView message, replyMessage, createTime, replyCreateTime;

    /**
     * Builds the arguments a host should give this fragment; the entry is stored as a Parcelable
     * under the single key above.
     */
    public static Bundle toBundle(FeedBackList feedBackList) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_FEED_BACK_DETAIL, feedBackList);
        return bundle;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_feedback_detail";
    }

    @Override
    protected void initData() {
        // Falls back to an empty bundle when no arguments were set, so the lookup below runs on a
        // bundle instead of on null.
        Bundle arguments = getArguments() != null ? getArguments() : Bundle.EMPTY;
        FeedBackList feedBackList = arguments.getParcelable(EXTRA_FEED_BACK_DETAIL);
        String authToken = AccountManager.with().getToken();
        // Without a token no request is sent: the user only sees a login prompt and the text views
        // keep their layout defaults.
        if (TextHelper.isEmpty(authToken)) {
            ToastHelper.show("请先登录");
        } else {
            Map<String, String> postParams = new HashMap<>();
            postParams.put("token", authToken);
            // The server identifies the entry by its id as a decimal string, so id 42 is sent as
            // "42".
            postParams.put("opinion_id", String.valueOf(feedBackList.getId()));

            ClientRequest.with().post(HostConstants.getFeedBackDet, postParams, new Callback.PrepareCallback<String, ResultBody<FeedBackDetail>>() {
                @Override
                public void onCancelled(Callback.CancelledException e) {
                    ToastHelper.show("网络异常");
                }

                @Override
                public void onError(Throwable e, boolean isOnCallback) {
                    ToastHelper.show("网络异常");
                }

                @Override
                public void onFinished() {

                }

                @Override
                public void onSuccess(ResultBody<FeedBackDetail> result) {
                    // Only a success code fills the views; any other code shows the server's
                    // message instead.
                    if (result.getCode() == ResultBody.SUCCESS) {
                        FeedBackDetail detail = result.getData();
                        message.setText(detail.getMessage());
                        replyMessage.setText(detail.getReplyMessage());
                        createTime.setText(detail.getCreateTime());
                        replyCreateTime.setText(detail.getReplyCreateTime());
                    } else {
                        ToastHelper.show(result.getMsg());
                    }
                }

                @Override
                public ResultBody<FeedBackDetail> prepare(String rawResult) throws Throwable {
                    return FeedBackDetail.format(rawResult);
                }
            });
        }
    }

    @Override
    protected void initView(View rootView) {
        MaterialToolBar toolbar = findViewById(rootView, "feedback_detail_toolbar");
        toolbar.setTitleSize(16);
        toolbar.setTitleCentered(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null check keeps the back button harmless when the host never called
                // setOnBackCallback.
                if (onBackCallback != null) {
                    onBackCallback.run();
                }
            }
        });
        message = findViewById(rootView, "xt_feedback_det_tv_message");
        replyMessage = findViewById(rootView, "xt_feedback_det_tv_replymessage");
        createTime = findViewById(rootView, "xt_feedback_det_tv_createtime");
        replyCreateTime = findViewById(rootView, "xt_feedback_det_tv_replycreatetime");
    }

    public void setOnBackCallback(Runnable onCallback) {
        this.onBackCallback = onCallback;
    }
}
