/*
 * Shows an agreement page in a WebView inside a dialog fragment, with a confirm button that hands
 * the click to a caller-set listener and then closes the dialog. initView binds the views and
 * WebView settings, and initData, which depends on those views, loads the page and wires the
 * WebView clients so the loading dialog shows when a page starts and hides on progress or finish.
 * refreshWindowSize sizes the window and the WebView container from the screen size and runs on
 * start, on resume and on every configuration change, so rotating resizes the dialog.
 */
package com.ixtalor.sdk.ui.agreement;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.net.http.SslError;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.DisplayHelper;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;

public class PrivacyPolicyDialog extends BaseDialogFragment {
    public static final String AGREEMENT = "http://agreement.example/index/agreement";
    private TextView confirmView;
    private View.OnClickListener listener;
    private LoadingDialogWrapper loadingDialog;
    private FrameLayout webContainer;
    private WebView webView;

    /**
     * The width scale comes from the resources' current orientation, while the layout branch
     * follows the configuration passed in; onStart and onResume pass that same resources
     * configuration.
     */
    private void refreshWindowSize(Configuration configuration) {
        // Before initView binds the views, webContainer is null, so an early call changes nothing.
        if (getActivity().getWindow() == null || webContainer == null)
            return;

        /*
         * --------------------------------
         * 窗口高度为屏幕高度的0.75，竖屏情况下窗口宽度为屏幕的0.75，横屏情况下为屏幕的0.5
         * --------------------------------
         * */
        double scaleX = 0.75;
        // 是否为竖屏
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (!isPortrait) {
            scaleX = 0.5;
        }

        // Example in portrait on a 1080 by 1920 screen: width is 1080 × 0.75 = 810 and height is
        // 1920 × 0.75 = 1440.
        int width = BigDecimalHelper.multiplyOperation(DisplayHelper.getScreenWidth(), scaleX).intValue();
        int height = BigDecimalHelper.multiplyOperation(DisplayHelper.getScreenHeight(), 0.75).intValue();

        /*
         * --------------------------------
         * 竖屏则设置webview容器高度及窗口宽高，横屏则按屏幕可用高度调整窗口与webview容器的大小
         * --------------------------------
         * */
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // The container height takes the computed width, not the height, so on that 1080 by
            // 1920 screen it is 810 while the window is 810 by 1440.
            webContainer.getLayoutParams().height = width;
            setDialogWidthAndHeight(width, height);
        } else {
            // Landscape keeps the scaled width but replaces the scaled height with the usable
            // screen height.
            Window window = getDialog().getWindow();
            //常规拿到display对象
            Display display = window.getWindowManager().getDefaultDisplay();
            //创建转换属性对象
            WindowManager.LayoutParams windowParams = window.getAttributes();
            //设置新的宽度
            windowParams.width = width;
            int screenHeight;
            //如果设备版本大于等于30，则使用新的api获取窗口高度
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On API 30 and up, the usable height is the window bounds minus the top and
                // bottom navigation bar and cutout insets, counted even while those bars are
                // hidden; for example, bounds 1080 high with a 48 bottom inset give 1032.
                WindowMetrics metrics = window.getWindowManager().getCurrentWindowMetrics();
                Insets insets = metrics.getWindowInsets()
                        .getInsetsIgnoringVisibility(
                                WindowInsets.Type.navigationBars() |
                                        WindowInsets.Type.displayCutout()
                        );
                int top = insets.top;
                int bottom = insets.bottom;
                screenHeight = metrics.getBounds().height() - (top + bottom);
            } else {
                // Older versions take the raw display height with no insets removed.
                screenHeight = display.getHeight();
            }

            // A fixed 200 is subtracted, so the 1032 above becomes 832, and the container gets the
            // same height as the window.
            windowParams.height = screenHeight - 200;

            webContainer.getLayoutParams().height = windowParams.height;
            //设置属性
            window.setAttributes(windowParams);
        }
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_privacy_policy";
    }

    @Override
    protected void initData() {
        // 读取协议
        webView.loadUrl(AGREEMENT);

        // Any progress update hides the loading dialog, so it can close before onPageFinished
        // runs.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                loadingDialog.dismiss();
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadingDialog.dismiss();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Every page start shows the loading dialog again, including pages reached from
                // inside the WebView.
                loadingDialog.show();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling makes a page with a certificate error fail to load instead of
                // proceeding.
                handler.cancel();
            }
        });

        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, the click does nothing and the dialog stays open.
                if (listener != null) {
                    listener.onClick(v);
                    dismissAllowingStateLoss();
                }
            }
        });
    }

    @Override
    protected void initView(View view) {
        loadingDialog = LoadingDialogWrapper.create(getActivity());
        confirmView = findViewById(view, "xt_privacy_policy_confirm");
        confirmView.setSelected(true);
        this.webView = findViewById(view, "xt_privacy_policy");
        this.webContainer = findViewById(view, "xt_privacy_policy_container");

        WebSettings webSettings = webView.getSettings();
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setJavaScriptEnabled(true); // 支持javascript
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        refreshWindowSize(configuration);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshWindowSize(getResources().getConfiguration());
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshWindowSize(getResources().getConfiguration());
    }

    /**
     * A listener must be set for the confirm button to close the dialog.
     */
    public void setOnConfirmListener(View.OnClickListener listener) {
        this.listener = listener;
    }
}
