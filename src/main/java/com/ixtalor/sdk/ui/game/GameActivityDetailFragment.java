/*
 * Shows one game activity's detail page in a WebView, with a toolbar and an optional rebate
 * button. The activity arrives as a Parcelable in arguments built by toBundle. initData reads it,
 * sets up the button and posts its id to the activity-content endpoint, whose JSON reply yields a
 * page URL that is then loaded. The request and its callbacks use the loading dialog, button and
 * WebView that initView assigns, so initView has to run first. Back and rebate clicks go to
 * callbacks the host sets, and with none set a click does nothing.
 */
package com.ixtalor.sdk.ui.game;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.core.widget.MaterialToolBar;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.model.GameActivityList;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GameActivityDetailFragment extends BaseFragment {

    /**
     * toBundle and initData share this key, so the activity only reaches the fragment when both
     * use it.
     */
    private static final String EXTRA_GAME_ACTIVITY = "game_activity";

    private LoadingDialogWrapper loadingDialog;

    private WebView webView;
    private TextView rebateApply;

    private Runnable onBackCallback;
    private Callback.Callable<GameActivityList> onRebateApplyCallback;


    public static Bundle toBundle(GameActivityList gameActivity) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_GAME_ACTIVITY, gameActivity);
        return bundle;
    }

    /**
     * The loading dialog is shown before posting, and every outcome except onFinished dismisses it
     * again.
     */
    private void getGameActivityDetail(String activityId) {
        Map<String, String> params = new HashMap<>();
        params.put("activity_id", activityId);
        loadingDialog.show();
        ClientRequest.with().post(HostConstants.getActivityContent, params,
                new Callback.PrepareCallback<String, ResultBody<String>>() {
                    @Override
                    public ResultBody<String> prepare(String result) throws Throwable {
                        // A reply whose data is a JSON object gives its href string as the result
                        // data. If data is missing or not an object, the body carries only code
                        // and msg, so onSuccess shows the message instead of loading a page.
                        // optString returns an empty string when href is absent, and onSuccess
                        // rejects that as well.
                        JSONObject json = new JSONObject(result);
                        int code = json.optInt("code");
                        String msg = json.optString("msg");
                        if (json.has("data") && json.optJSONObject("data") != null) {
                            JSONObject data = json.optJSONObject("data");
                            return ResultBody.create(data.optString("href"), code, msg);
                        } else {
                            return ResultBody.create(code, msg);
                        }
                    }

                    @Override
                    public void onSuccess(ResultBody<String> resultBody) {
                        loadingDialog.dismiss();
                        // The page loads only when the code equals ResultBody.SUCCESS and the URL
                        // is non-empty. Any other reply toasts the server message.
                        if (resultBody.getCode() == ResultBody.SUCCESS && TextHelper.isNotEmpty(resultBody.getData())) {
                            webView.loadUrl(resultBody.getData());
                        } else {
                            ToastHelper.show(resultBody.getMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable throwable, boolean b) {
                        loadingDialog.dismiss();
                        ToastHelper.show("网络异常");
                        LogHelper.e(throwable.getMessage());
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException e) {
                        loadingDialog.dismiss();
                        ToastHelper.show("网络异常");
                        LogHelper.e(e.getMessage());
                    }

                    @Override
                    public void onFinished() {

                    }
                });
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_activity_detail";
    }

    @Override
    protected void initView(View rootView) {
        // Created here so that getGameActivityDetail, which runs from initData, finds a dialog to
        // show.
        loadingDialog = LoadingDialogWrapper.create(getActivity());
        MaterialToolBar toolbar = findViewById(rootView, "game_activity_detail_toolbar");
        toolbar.setTitle("活动详情");
        toolbar.setTitleSize(16);
        toolbar.setTitleCentered(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onBackCallback != null) {
                    onBackCallback.run();
                }
            }
        });
        rebateApply = findViewById(rootView, "rebate_apply");
        webView = findViewById(rootView, "game_activity_detail_web_view");

        // JavaScript and DOM storage are turned on for the loaded page, and the wide viewport with
        // overview mode fits the page width to the screen.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        //开启应用缓存
        settings.setAppCacheEnabled(true);
        // Pages are fetched from the network rather than from the cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setSupportZoom(false);
        //是否支持缩放
        settings.setBuiltInZoomControls(false);
        //是否支持缩放 缩放控件
        settings.setDisplayZoomControls(false);
        //是否支持web 的 DomStorage
        settings.setDomStorageEnabled(true);
        //允许https和http混合的内容出现
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        //水平不显示了
        webView.setHorizontalScrollBarEnabled(false);
        //垂直不显示
        webView.setVerticalScrollBarEnabled(false);
        webView.setScrollbarFadingEnabled(true);
    }

    @Override
    protected void initData() {
        // Missing arguments fall back to an empty bundle, so a fragment created without toBundle
        // shows nothing and sends no request.
        Bundle arguments = getArguments() != null ? getArguments() : Bundle.EMPTY;
        final GameActivityList gameActivity = arguments.getParcelable(EXTRA_GAME_ACTIVITY);
        if (gameActivity == null) return;
        // With pidType 1 the button reads as automatic, is left unselected and ignores clicks. Any
        // other pidType selects it and forwards clicks. The button is shown only for btTypeId 2 or
        // 3. For example, btTypeId 3 with pidType 0 shows a selected apply button that passes this
        // activity to onRebateApplyCallback.
        boolean isAutoRebate = gameActivity.getPidType() == 1;
        boolean isRebate = gameActivity.getBtTypeId() == 2 || gameActivity.getBtTypeId() == 3;
        rebateApply.setVisibility(isRebate ? View.VISIBLE : View.GONE);
        rebateApply.setSelected(!isAutoRebate);
        rebateApply.setText(isAutoRebate ? "自动返利" : "申请返利");
        // The callback field is read at click time, so the host can set it after initData has run.
        ViewHelper.setSingleClick(rebateApply, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onRebateApplyCallback == null) return;
                if (!isAutoRebate) {
                    onRebateApplyCallback.call(gameActivity);
                }
            }
        });
        // The numeric id is sent under activity_id as its decimal string.
        getGameActivityDetail(String.valueOf(gameActivity.getId()));
    }

    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }

    public void setOnRebateApplyCallback(Callback.Callable<GameActivityList> onRebateApplyCallback) {
        this.onRebateApplyCallback = onRebateApplyCallback;
    }
}
