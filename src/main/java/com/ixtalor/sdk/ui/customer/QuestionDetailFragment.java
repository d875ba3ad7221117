/*
 * Shows one help question. The QuestionList passed in the arguments supplies the id, initData
 * posts it with the token to the question-content endpoint, and a SUCCESS reply fills the title,
 * the time and the web view. initView must have run before that reply arrives, because it assigns
 * the three views the callback writes to and configures the web view. The toolbar's navigation
 * button only runs the back callback set by the host, which lets the parent close the container
 * holding this fragment.
 */
package com.ixtalor.sdk.ui.customer;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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
import com.ixtalor.sdk.data.model.QuestionDetail;
import com.ixtalor.sdk.data.model.QuestionList;

import java.util.HashMap;
import java.util.Map;

public class QuestionDetailFragment extends BaseFragment {
    /**
     * Key shared by toBundle and initData; both must use it for the parcelable to round-trip.
     */
    private static final String EXTRA_QUESTION_DETAIL = "question_detail";
    /**
     * Set by the parent after creation; while it is null the navigation button does nothing.
     */
    private Runnable onBackCallback;
    private TextView tvTitle;
    private TextView tvTime;
    private WebView contentWebView;

    /**
     * Builds the arguments this fragment expects; QuestionList has to be Parcelable for
     * putParcelable to accept it.
     */
    public static Bundle toBundle(QuestionList questionList) {
        // 参数序列化
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_QUESTION_DETAIL, questionList);
        return bundle;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_question_detail";
    }

    @Override
    protected void initData() {
        Bundle arguments = getArguments();
        // Missing arguments are swapped for the empty bundle, so getParcelable can be called
        // without a null check on the bundle itself.
        if (arguments == null) {
            arguments = Bundle.EMPTY;
        }
        // 反序列化
        QuestionList questionList = arguments.getParcelable(EXTRA_QUESTION_DETAIL);

        Map<String, String> params = new HashMap<>();
        params.put("token", AccountManager.with().getToken());
        // The id is sent as a decimal string; for example, id 42 is sent as "42".
        params.put("question_id", String.valueOf(questionList.getId()));

        ClientRequest.with().post(
                HostConstants.getQuestionContent,
                params,
                new Callback.PrepareCallback<String, ResultBody<QuestionDetail>>() {
                    @Override
                    public ResultBody<QuestionDetail> prepare(String loadData) throws Throwable {
                        return QuestionDetail.format(loadData);
                    }

                    @Override
                    public void onError(Throwable t, boolean isOnCallback) {
                        // Errors and cancellation show the same network toast and leave the views
                        // as they were laid out.
                        ToastHelper.show("网络异常");
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException e) {
                        ToastHelper.show("网络异常");
                    }

                    @Override
                    public void onSuccess(ResultBody<QuestionDetail> result) {
                        if (result.getCode() == ResultBody.SUCCESS) {
                            // 成功信息
                            QuestionDetail data = result.getData();

                            // 标题
                            tvTitle.setText(data.getTitle());
                            // 时间
                            tvTime.setText(data.getCreateTime());
                            // 内容
                            if (TextHelper.isNotEmpty(data.getContent())) {
                                // The content field goes to loadUrl, so it is opened as an
                                // address, not rendered as HTML markup; empty content leaves the
                                // web view blank.
                                contentWebView.loadUrl(data.getContent());
                            }
                        } else {
                            // A non-SUCCESS reply shows the server's message and fills none of the
                            // views.
                            ToastHelper.show(result.getMsg());
                        }
                    }

                    @Override
                    public void onFinished() {
                    }
                });
    }

    @Override
    protected void initView(View rootView) {
        MaterialToolBar questionDetailToolbar = findViewById(rootView, "question_detail_toolbar");
        questionDetailToolbar.setTitleSize(16);
        questionDetailToolbar.setTitle("问题详情");
        questionDetailToolbar.setTitleCentered(false);

        questionDetailToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null-checked because the parent may never set a callback.
                if (onBackCallback != null) {
                    onBackCallback.run();
                }
            }
        });

        tvTitle = findViewById(rootView, "xt_question_info_title");
        tvTime = findViewById(rootView, "xt_question_info_time");
        // The web view settings below are applied here in initView, before the detail reply can
        // call loadUrl. LOAD_NO_CACHE makes each load fetch the page fresh, even though the app
        // cache is also enabled.
        contentWebView = findViewById(rootView, "xt_question_info_tv_content");

        // 初始化设置
        WebSettings settings = contentWebView.getSettings();
        //设置webview支持javascript脚本
        settings.setJavaScriptEnabled(true);
        //支持viewport
        settings.setUseWideViewPort(true);
        //以概览模式加载,内容缩放至屏幕宽度
        settings.setLoadWithOverviewMode(true);
        //启用应用缓存
        settings.setAppCacheEnabled(true);
        //缓存模式:不使用缓存
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        //禁用缩放
        settings.setSupportZoom(false);
        //设置内置的缩放控件。
        settings.setBuiltInZoomControls(false);
        //不显示缩放控件
        settings.setDisplayZoomControls(false);
        // 兼容模式:https页面可加载http图片等资源,不加载http脚本
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // 不显示横向滚动条
        contentWebView.setHorizontalScrollBarEnabled(false);
        // 不显示纵向滚动条
        contentWebView.setVerticalScrollBarEnabled(false);
        // 渐隐式滚动条
        contentWebView.setScrollbarFadingEnabled(true);
        // WebViewClient帮助WebView处理各种通知、请求事件
        contentWebView.setWebViewClient(new WebViewClient());
        //WebChromeClient辅助WebView处理Javascript的对话框,网站图标,网站标题等等
        contentWebView.setWebChromeClient(new WebChromeClient());
    }

    /**
     * Must be called on the instance that gets committed. The callback is not kept in the
     * arguments, so a fragment the system recreates has no callback.
     */
    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }
}
