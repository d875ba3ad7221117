/*
 * Shows a payment page in a WebView and reports its outcome through PayResultDispatcher before
 * finishing. initView sets up the WebView with a JavaScript bridge named "android" and a
 * PaymentWebClient, and both call back into this activity. initData reads the webView field set
 * there, wraps every OrderPayUrl result from the launching intent in html tags and loads the
 * markup. The page stores its result code in the shared payRes field through the bridge.
 * payResConfirm or the back key then turns that field into success for "1" and failure otherwise,
 * while page loads show and hide a loading dialog and app-scheme redirects go to startActivity.
 */
package com.ixtalor.sdk.ui.payment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixtalor.core.base.BaseActivity;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.sdk.data.model.OrderPayUrl;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;
import com.ixtalor.sdk.ui.common.MsgAlertDialog;
import com.ixtalor.sdk.ui.payment.callback.OnWebPayCallbacks;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WebPayActivity extends BaseActivity implements OnWebPayCallbacks {
    private static final String URI_MIME_TYPE = "text/html;charset=utf-8";
    private static final String UTF_8 = "UTF-8";

    private WebView webView;
    private LoadingDialogWrapper loadingDialog;
    /**
     * Holds the code reported by the page as a decimal string; it stays empty until the bridge's
     * payRes succeeds, which lets the back key tell an unreported result from a reported one.
     */
    private String payRes = "";

    /**
     * Builds the extras that initData reads under the same "order_pay_params" key; the copy is
     * needed because putParcelableArrayList only accepts an ArrayList.
     */
    public static Bundle toBundle(List<OrderPayUrl> data) {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("order_pay_params", new ArrayList<>(data));
        return bundle;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_activity_web_pay";
    }

    @Override
    protected void initData() {
        // Falling back to an empty bundle means a launch without extras gets null data and loads
        // nothing.
        Bundle bundle = getIntent().getExtras() != null ? getIntent().getExtras() : Bundle.EMPTY;
        List<OrderPayUrl> data = bundle.getParcelableArrayList("order_pay_params");
        if (data != null) {
            // Fragments are appended in list order with no separator, so two items "<form>..." and
            // "<script>..." become "<html><form>...<script>...</html>".
            StringBuilder html = new StringBuilder("<html>");
            for (int i = 0; i < data.size(); i++) {
                html.append(data.get(i).getResult());
            }
            html.append("</html>");
            webView.loadData(html.toString(), URI_MIME_TYPE, UTF_8);
        }
    }

    @Override
    protected void initView() {
        this.loadingDialog = LoadingDialogWrapper.create(this);
        this.webView = findViewById("xt_pay_web_view");
        WebSettings settings = webView.getSettings();
        // Needed so the page can call the "android" bridge and so the JSMethod call made in
        // onPageFinished can run.
        settings.setJavaScriptEnabled(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        JavaScriptInterface interfaces = new JavaScriptInterface();
        interfaces.setOnWebPayCallbacks(this);
        webView.addJavascriptInterface(interfaces, "android");
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);

        WebView.setWebContentsDebuggingEnabled(false);
        PaymentWebClient webClient = new PaymentWebClient();
        webClient.setOnWebPayCallbacks(this);
        webView.setWebViewClient(webClient);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.clearCache(true);
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void onFinished(WebView view, String url) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Without a reported result, back only opens a confirmation dialog and reports failure
            // once it is confirmed; with a result, "1" reports success and any other code, e.g.
            // "0", reports failure at once.
            if (TextHelper.isEmpty(payRes)) {
                new MsgAlertDialog.Builder()
                        .setTitle("提示")
                        .setMessage("确认放弃支付？")
                        .setOnConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onPayResult(PayResultDispatcher.PAYMENT_FAILURE);
                            }
                        })
                        .show(getFragmentManager());
            } else {
                boolean isPaySuccess = payRes.equals("1");
                onPayResult(isPaySuccess ? PayResultDispatcher.PAYMENT_SUCCESS : PayResultDispatcher.PAYMENT_FAILURE);
            }
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            // pauseTimers affects every WebView in the process, so onResume must call resumeTimers
            // to undo it.
            webView.pauseTimers();
            webView.onPause();
        }
    }

    @Override
    public void onPayResult(int result) {
        // Every exit path ends here: the confirmed back dialog, the back key with a stored result,
        // and the bridge's payResConfirm.
        PayResultDispatcher.with().setResult(result);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.resumeTimers();
            webView.onResume();
        }
    }

    @Override
    public void onStart(WebView view, String url, Bitmap favicon) {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
    }


    @Override
    public boolean onStartThirdPayApplication(String data, String msg) {
        try {
            LogHelper.d("启动第三方支付应用");
            Intent intent;
            // From API 22, parseUri with URI_ANDROID_APP_SCHEME also accepts intent: and
            // android-app: URIs; older versions build a plain VIEW intent on the raw URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                intent = Intent.parseUri(data, Intent.URI_ANDROID_APP_SCHEME);
                // the page must not pick an explicit target component
                intent.setComponent(null);
                intent.setSelector(null);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            LogHelper.d("启动第三方支付应用异常：" + msg);
            ToastHelper.show(msg);
        }
        // Always true, even after a failed launch, so the WebView never tries to load the scheme
        // URL itself.
        return true;
    }


    /**
     * Non-static so payRes can write the activity's field; the WebView calls these bridge methods
     * on a background thread, not the UI thread.
     */
    public class JavaScriptInterface {
        private OnWebPayCallbacks callbacks;

        @JavascriptInterface
        public void payRes(String result) {
            try {
                // fromHtml unescapes entities before parsing, so '{&quot;code&quot;:1}' becomes
                // '{"code":1}' and payRes becomes "1"; a missing code gives "0", and a parse error
                // leaves the field unchanged.
                String txt = Html.fromHtml(result).toString();
                JSONObject json = new JSONObject(txt);
                int code = json.optInt("code");
                String msg = json.optString("msg");
                payRes = code + "";
                LogHelper.d("支付结果回调payRes2： " + txt + "   code:" + code + "   msg:" + msg);
            } catch (Exception e) {
                LogHelper.d("支付结果回调：转码失败 ");
            }
        }

        @JavascriptInterface
        public void payResConfirm() {
            // If payRes never ran successfully, the empty field counts as failure.
            boolean isPaySuccess = payRes.equals("1");

            if(callbacks != null) {
                callbacks.onPayResult(isPaySuccess ? PayResultDispatcher.PAYMENT_SUCCESS : PayResultDispatcher.PAYMENT_FAILURE);
            }
        }

        public void setOnWebPayCallbacks(OnWebPayCallbacks callbacks) {
            this.callbacks = callbacks;
        }
    }

    private static class PaymentWebClient extends WebViewClient {
        private OnWebPayCallbacks callbacks;

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            view.loadUrl("javascript:JSMethod(' ')");
            if (callbacks != null) {
                callbacks.onFinished(view, url);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (callbacks != null) {
                callbacks.onStart(view, url, favicon);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.e("支付重定向", url);
            if (callbacks != null) {
                // Payment-app prefixes and mailto/tel URLs are routed to
                // onStartThirdPayApplication, each with its own toast text for a failed launch.
                if (url.startsWith("alipays://") || url.startsWith("alipay")) {
                    return callbacks.onStartThirdPayApplication(url, "未检测到支付宝客户端，请安装后重试。");
                }
                if (url.startsWith("weixin://") || url.startsWith("weixin")) {
                    return callbacks.onStartThirdPayApplication(url, "未检测到微信客户端，请安装后重试。");
                }
                if (url.startsWith("mailto://") || url.startsWith("tel://")) {
                    return callbacks.onStartThirdPayApplication(url, "设备未安装该支付方式应用");
                }
            }
            // Other URLs, and every URL when no callbacks are set, get the default handling, so
            // the WebView loads them itself.
            return super.shouldOverrideUrlLoading(view, url);
        }

        public void setOnWebPayCallbacks(OnWebPayCallbacks callbacks) {
            this.callbacks = callbacks;
        }
    }
}
