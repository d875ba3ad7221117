/*
 * Shows one activity article. The ActiveList item passed in the arguments supplies an id, which is
 * posted with the login token to fetch the detail. On success, the title and time fill text views
 * and the content is loaded into a WebView as a URL. The toolbar's back arrow does nothing by
 * itself; it runs the callback the host set through setOnBackCallback.
 */
package com.ixtalor.sdk.ui.msg;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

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
import com.ixtalor.sdk.data.model.ActiveDetail;
import com.ixtalor.sdk.data.model.ActiveList;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description ActiveDetailFragment
 */
public class ActiveDetailFragment extends BaseFragment {

    /**
     * Key shared by toBundle and initData; both must use it for the item to arrive.
     */
    private static final String EXTRA_ACTIVE_DETAIL = "active_detail";
    private TextView title;
    private WebView content;
    private TextView time;
    private Runnable onBackCallback;

    /**
     * Builds this fragment's arguments, and initData reads the item back under the same key.
     */
    public static Bundle toBundle(ActiveList activeList) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_ACTIVE_DETAIL, activeList);
        return bundle;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_active_detail";
    }

    @Override
    protected void initData() {
        // Bundle.EMPTY stands in when no arguments were set, so the lookup returns null rather
        // than calling into a null bundle.
        ActiveList activeItem =
                (getArguments() != null ? getArguments() : Bundle.EMPTY).getParcelable(EXTRA_ACTIVE_DETAIL);
        String token = AccountManager.with().getToken();
        // Without a token nothing is requested and the views keep their layout defaults.
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }
        Map<String, String> postRequest = new HashMap<>();
        postRequest.put("token", token);
        // The item's id is sent as the article_id field.
        postRequest.put("article_id", String.valueOf(activeItem.getId()));
        ClientRequest.with()
                .post(
                        HostConstants.getSysActivityDet,
                        postRequest,
                        new Callback.PrepareCallback<String, ResultBody<ActiveDetail>>() {
                            @Override
                            public ResultBody<ActiveDetail> prepare(String jsonString) throws Throwable {
                                return ActiveDetail.format(jsonString);
                            }

                            @Override
                            public void onCancelled(Callback.CancelledException cex) {
                                // Both cancellation and errors show the same "network error" toast
                                // and log the message, leaving the views unfilled.
                                ToastHelper.show("网络异常");
                                LogHelper.e(cex.getMessage());
                            }

                            @Override
                            public void onError(Throwable ex, boolean isOnCallback) {
                                ToastHelper.show("网络异常");
                                LogHelper.e(ex.getMessage());
                            }

                            @Override
                            public void onFinished() {
                            }

                            @Override
                            public void onSuccess(ResultBody<ActiveDetail> result) {
                                // The views used here are found in initView, so that must have run
                                // before the reply arrives.
                                if (result.getCode() == ResultBody.SUCCESS) {
                                    ActiveDetail detail = result.getData();
                                    title.setText(detail.getTitle());
                                    time.setText(detail.getCreateTime());
                                    // The content field is loaded as an address, not rendered as
                                    // HTML markup.
                                    content.loadUrl(detail.getContent());
                                } else {
                                    ToastHelper.show(result.getMsg());
                                }
                            }
                        });
    }

    @Override
    protected void initView(View rootView) {
        MaterialToolBar toolBar = findViewById(rootView, "active_detail_toolbar");
        toolBar.setTitleSize(16f);
        toolBar.setTitleCentered(false);
        // With no callback set, tapping the back arrow has no effect.
        toolBar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onBackCallback != null) {
                            onBackCallback.run();
                        }
                    }
                });
        title = findViewById(rootView, "xt_active_det_tv_title");
        content = findViewById(rootView, "xt_active_det_tv_content");
        time = findViewById(rootView, "xt_active_det_tv_time");
        // 设置内容
        WebSettings settings = content.getSettings();
        // JavaScript is on, and wide viewport plus overview mode make the page fit the view's
        // width.
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAppCacheEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Zoom, built-in zoom controls and their on-screen buttons are all turned off.
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // Both scrollbars are hidden.
        content.setHorizontalScrollBarEnabled(false);
        content.setVerticalScrollBarEnabled(false);
        content.setScrollbarFadingEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an outside browser.
        content.setWebViewClient(new WebViewClient());
        content.setWebChromeClient(new WebChromeClient());
    }

    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }
}
