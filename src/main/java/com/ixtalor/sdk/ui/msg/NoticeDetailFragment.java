/*
 * Shows one notice in full. A caller builds the arguments with toBundle from a NoticeList row.
 * initView binds the title, time and WebView and configures the WebView. initData then posts the
 * stored token and the row's id to the message-detail endpoint. On a success code the response
 * fills the title and time and, if the content string is non-empty, the WebView loads that string.
 * Toolbar back taps are passed to whatever Runnable was given to setOnBackCallback.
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
import com.ixtalor.sdk.data.model.NoticeDetail;
import com.ixtalor.sdk.data.model.NoticeList;

import java.util.HashMap;

public class NoticeDetailFragment extends BaseFragment {

    /**
     * Run on toolbar navigation taps; until setOnBackCallback is called it is null and a tap does
     * nothing.
     */
    private Runnable onBackCallback;
    private TextView title;

    private WebView content;

    private TextView time;

    /**
     * Builds the bundle that initData reads back; both sides use the EXTRA_NOTICE_DETAIL key, and
     * putParcelable requires NoticeList to be Parcelable.
     */
    public static Bundle toBundle(NoticeList model) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(EXTRA_NOTICE_DETAIL, model);
        return arguments;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_notice_detail";
    }

    private static final String EXTRA_NOTICE_DETAIL = "notice_detail";

    @Override
    protected void initData() {
        // Falls back to Bundle.EMPTY when no arguments were set, so the lookup below runs on an
        // empty bundle rather than on a null reference.
        Bundle arguments = getArguments() != null ? getArguments() : Bundle.EMPTY;
        NoticeList current = arguments.getParcelable(EXTRA_NOTICE_DETAIL);
        String token = AccountManager.with().getToken();
        // Without a stored token no request is sent; the user only sees a login prompt, and the
        // views keep their layout defaults.
        if (TextHelper.isEmpty(token)){
            ToastHelper.show("请先登录");
        }else {
            final HashMap<String, String> params = new HashMap<>();
            params.put("token", token);
            params.put("article_id", String.valueOf(current.getId()));

            // prepare converts the raw response string into a typed ResultBody, and onSuccess then
            // receives that parsed result.
            ClientRequest.with().post(HostConstants.getMessageDet, params,
                    new Callback.PrepareCallback<String, ResultBody<NoticeDetail>>(){

                @Override
                public ResultBody<NoticeDetail> prepare(String result) throws Throwable {
                    return NoticeDetail.format(result);
                }

                @Override
                public void onSuccess(ResultBody<NoticeDetail> result) {
                    // The response writes into title, time and content, so initView must have
                    // bound these views before a response arrives; a non-success code only shows
                    // the server's message.
                    if (result.getCode() == ResultBody.SUCCESS){
                        NoticeDetail body = result.getData();
                        title.setText(body.getTitle());
                        time.setText(body.getCreateTime());
                        if (TextHelper.isNotEmpty(body.getContent())) {
                            // The content field is passed to loadUrl, so it is treated as an
                            // address to load, not as HTML markup; an empty value leaves the
                            // WebView blank.
                            content.loadUrl(body.getContent());
                        }
                    }else {
                        ToastHelper.show(result.getMsg());
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // Errors and cancellations give the same network-error toast and log the
                    // exception message; the views keep whatever they showed.
                    ToastHelper.show("网络异常");
                    LogHelper.e(ex.getMessage());
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    ToastHelper.show("网络异常");
                    LogHelper.e(cex.getMessage());
                }

                @Override
                public void onFinished() {

                }
            });
        }

    }

    @Override
    protected void initView(View view) {
        MaterialToolBar toolbar = findViewById(view, "notice_detail_toolbar");
        toolbar.setTitleSize(16);
        toolbar.setTitleCentered(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if (onBackCallback != null) {
                    onBackCallback.run();
                }
            }
        });
        title = findViewById(view, "xt_notice_det_tv_title");
        content = findViewById(view, "xt_notice_det_tv_content");
        time = findViewById(view, "xt_notice_det_tv_time");
        // JavaScript is on, and wide viewport with overview mode fits wide pages to the screen
        // width. LOAD_NO_CACHE makes every load go to the network instead of the cache.
        WebSettings webSettings = content.getSettings();
        webSettings.setJavaScriptEnabled(true); //支持js
        webSettings.setUseWideViewPort(true); //将图片调整到适合webview的大小
        webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSupportZoom(false); //支持缩放，默认为true。是下面那个的前提。
        webSettings.setBuiltInZoomControls(false); //设置内置的缩放控件。若为false，则该WebView不可缩放
        webSettings.setDisplayZoomControls(false); //隐藏原生的缩放控件

        // In compatibility mode an HTTPS page may load some HTTP sub-resources, as the WebView's
        // rules for that mode decide.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        content.setHorizontalScrollBarEnabled(false);//水平不显示小方块
        content.setVerticalScrollBarEnabled(false); //垂直不显示小方块
        content.setScrollbarFadingEnabled(true);

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
        // to another app; the WebChromeClient gives the page a chrome client for things such as
        // JavaScript dialogs and titles.
        content.setWebViewClient(new WebViewClient());
        content.setWebChromeClient(new WebChromeClient());
    }

    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }

}
