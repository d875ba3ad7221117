/*
 * A notice dialog that fills its title and fallback message from the arguments, then loads the
 * link in a WebView with JavaScript enabled. initData uses the view fields set in initView, so it
 * relies on initView having run first.
 */
package com.ixtalor.sdk.ui.common;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;

/**
 * 游戏公告: the title and the notice page from "link"; when the page can't be loaded, the
 * "message" text is shown instead.
 */
public class GameNoticeDialog extends BaseDialogFragment {
    private TextView titleView;
    private TextView messageView;
    private WebView webView;

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_game_notice";
    }

    @Override
    protected void initData() {
        // getArguments is used without a null check, so the dialog must be created with a bundle
        // holding title, message and link.
        Bundle bundle = getArguments();
        titleView.setText(bundle.getString("title"));
        messageView.setText(bundle.getString("message"));
        // The message view is filled before loading, so on an error it only has to be made
        // visible.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Called for the main page only: the message replaces the page.
                webView.setVisibility(View.GONE);
                messageView.setVisibility(View.VISIBLE);
            }
        });
        webView.loadUrl(bundle.getString("link"));
    }

    @Override
    protected void initView(View rootView) {
        titleView = findViewById(rootView, "xt_tv_title");
        messageView = findViewById(rootView, "xt_tv_content");
        webView = findViewById(rootView, "wv_content");
        webView.getSettings().setJavaScriptEnabled(true);
        findViewById(rootView, "xt_tv_confirm_submit").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Allowing state loss lets the button close the dialog even after the host's state
                // has been saved.
                dismissAllowingStateLoss();
            }
        });
    }
}
