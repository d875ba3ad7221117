/*
 * Shows a QR code for a WeChat or Alipay payment URL and tracks whether the order gets paid,
 * reporting COMPLETED, FAILURE or EXCEED through the callback and then closing. The static show
 * builds the argument bundle; initView binds the views and initData draws the QR code and arms two
 * delayed messages on the shared ScanQRCodePayHandler. The task message polls the pay-result
 * endpoint every 3 s, and each unpaid answer re-arms it. The timeout message fires once after 180
 * s, sets orderPayTimeout so that late polls are dropped, and sends one final query. The close
 * button runs a one-off query that ends the dialog whatever it returns.
 */
package com.ixtalor.sdk.ui.payment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.thread.DefaultPoolExecutor;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.zxing.QRCodeHelper;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.OrderPayUrl;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫码支付，自动查询订单支付状态
 *
 * @see {@link Result}
 */
public class ScanQRCodePayDialog extends BaseDialogFragment {

    //执行任务
    public static final int ACTION_TASK_WHAT = 1000;
    // 执行任务间隔时间
    public static final int ACTION_TASK_DELAY_MILLIS = 3000;

    // 订单超时
    public static final int ACTION_TIMEOUT_WHAT = 1001;
    // 订单超时时间
    public static final int ACTION_TIMEOUT_DELAY_MILLIS = 180 * 1000;

    /**
     * Argument keys written by show and read back in initData; the two must use the same keys.
     */
    private static final String EXTRA_PAY_TYPE = "pay_type";
    private static final String EXTRA_ORDER_NO = "order_no";
    private static final String EXTRA_PAY_URL = "pay_url";

    /**
     * Created with the dialog so that both initData and the callbacks can post to it and remove
     * its messages.
     */
    private final ScanQRCodePayHandler orderPayResultHandler = new ScanQRCodePayHandler();

    // 加载进度框
    private LoadingDialogWrapper loadingDialog;
    // 支付Logo
    private ImageView payMethodLogoView;
    // 支付标题
    private TextView payMethodTitleView;
    // 二维码
    private ImageView qrCodeView;
    // 支付提示
    private TextView payMethodTipView;

    /**
     * Read from the arguments in initData, falling back to an empty string, and sent as
     * "ordernumber" on every status query.
     */
    private String orderNo;

    // Set once the timeout query has started; later poll results are then ignored.
    private boolean orderPayTimeout;

    /**
     * Returns null, and shows nothing, when activity is null or payUrlList is null or empty. The
     * list is copied into an ArrayList because the Bundle stores it as a parcelable ArrayList.
     */
    public static ScanQRCodePayDialog show(Activity activity, boolean isWeChatPayType,
                                           String orderNo, List<OrderPayUrl> payUrlList) {
        ScanQRCodePayDialog dialog = null;
        if (activity != null && payUrlList != null && !payUrlList.isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putBoolean(EXTRA_PAY_TYPE, isWeChatPayType);
            bundle.putString(EXTRA_ORDER_NO, orderNo);
            bundle.putParcelableArrayList(EXTRA_PAY_URL, new ArrayList<>(payUrlList));
            String tag = ScanQRCodePayDialog.class.getSimpleName();
            dialog = new ScanQRCodePayDialog().showDialog(activity.getFragmentManager(), tag, bundle);
        }
        return dialog;
    }

    private Callback.Callable<Result> onPayResultCallback;

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_scan_qr_code_pay";
    }

    /**
     * Parses the raw response into a body whose data is the integer status. For example
     * {"code":1,"data":{"status":1}} gives data 1; {"code":1,"data":null} falls back to an empty
     * object and gives status 0; a body with no "data" key goes through create(code, msg).
     */
    private ResultBody<Integer> formatResult(String response) throws JSONException {
        JSONObject json = new JSONObject(response);
        int code = json.optInt("code");
        String msg = json.optString("msg");
        ResultBody<Integer> resultBody;
        if (json.has("data")) {
            JSONObject data = json.optJSONObject("data") != null ? json.optJSONObject("data") : new JSONObject();
            final Integer status;
            if (data != null && data.has("status")) {
                status = data.optInt("status");
            } else {
                status = 0;
            }
            resultBody = ResultBody.create(status, code, msg);
        } else {
            resultBody = ResultBody.create(code, msg);
        }
        return resultBody;
    }

    /**
     * isExecuteTask is true for a background poll and false for the manual check from the close
     * button. Only the manual check shows and dismisses the loading dialog and can end with
     * FAILURE; a poll that is unpaid, fails or is cancelled just schedules the next poll.
     */
    private void getOrderPayResult(final boolean isExecuteTask) {
        if (!isExecuteTask) {
            loadingDialog.show();
        }
        // Drops any queued poll so that a manual check and a poll never run side by side, and so
        // the chain of polls is never doubled.
        orderPayResultHandler.removeMessages(ACTION_TASK_WHAT);
        Map<String, String> params = new HashMap<>();
        params.put("token", AccountManager.with().getToken());
        params.put("ordernumber", orderNo);
        ClientRequest.with().post(HostConstants.queryOrderPayResult,
                params, new Callback.PrepareCallback<String, ResultBody<Integer>>() {
                    @Override
                    public ResultBody<Integer> prepare(String response) throws Throwable {
                        LogHelper.d("查询订单支付结果：" + response);
                        return formatResult(response);
                    }

                    @Override
                    public void onSuccess(ResultBody<Integer> result) {
                        // After the timeout query has begun, a poll that was still in flight is
                        // ignored and schedules nothing, so the timeout outcome is final.
                        if (isExecuteTask && orderPayTimeout) {
                            return;
                        }
                        if (!isExecuteTask) {
                            loadingDialog.dismiss();
                        }
                        // Paid only when code is 1 and status is 1; a body built without data
                        // counts as unpaid.
                        if (result.getCode() == ResultBody.SUCCESS && result.getData() != null && result.getData() == 1) {
                            if (onPayResultCallback != null) {
                                onPayResultCallback.call(Result.COMPLETED);
                            }
                        } else if (isExecuteTask) {
                            // The next poll is scheduled only after this response, so over the 180
                            // s window there are at most about 60 polls, and fewer when requests
                            // are slow.
                            orderPayResultHandler.sendEmptyMessageDelayed(ACTION_TASK_WHAT, ACTION_TASK_DELAY_MILLIS);
                            return;
                        } else if (onPayResultCallback != null) {
                            onPayResultCallback.call(Result.FAILURE);
                        }

                        // Reached after COMPLETED or after a manual check's FAILURE; polling paths
                        // that return above keep the dialog open.
                        ScanQRCodePayDialog.this.dismissAllowingStateLoss();
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        LogHelper.e(ex.getMessage());
                        // Same guard as in onSuccess: once the timeout query has started, a
                        // failing poll neither reports nor reschedules.
                        if (isExecuteTask && orderPayTimeout) {
                            return;
                        }
                        if (!isExecuteTask) {
                            loadingDialog.dismiss();
                        }
                        if (isExecuteTask) {
                            orderPayResultHandler.sendEmptyMessageDelayed(ACTION_TASK_WHAT, ACTION_TASK_DELAY_MILLIS);
                            return;
                        } else if (onPayResultCallback != null) {
                            onPayResultCallback.call(Result.FAILURE);
                        }
                        ScanQRCodePayDialog.this.dismissAllowingStateLoss();
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                        LogHelper.e(cex.getMessage());
                        // A cancelled poll follows the same path as an error: reschedule if
                        // polling, otherwise report FAILURE and close.
                        if (isExecuteTask && orderPayTimeout) {
                            return;
                        }
                        if (!isExecuteTask) {
                            loadingDialog.dismiss();
                        }
                        if (isExecuteTask) {
                            orderPayResultHandler.sendEmptyMessageDelayed(ACTION_TASK_WHAT, ACTION_TASK_DELAY_MILLIS);
                            return;
                        } else if (onPayResultCallback != null) {
                            onPayResultCallback.call(Result.FAILURE);
                        }
                        ScanQRCodePayDialog.this.dismissAllowingStateLoss();
                    }

                    @Override
                    public void onFinished() {
                    }
                });
    }

    /**
     * 扫码支付默认支付超时
     */
    private void getOrderPayTimeout() {
        // Set before the request so that any poll response arriving afterwards is dropped by its
        // guard.
        orderPayTimeout = true;
        // Only the task message is removed; the timeout message that led here has already been
        // handled.
        orderPayResultHandler.removeMessages(ACTION_TASK_WHAT);
        Map<String, String> params = new HashMap<>();
        params.put("token", AccountManager.with().getToken());
        params.put("ordernumber", orderNo);
        ClientRequest.with().post(HostConstants.queryOrderPayResult,
                params, new Callback.PrepareCallback<String, ResultBody<Integer>>() {
                    @Override
                    public ResultBody<Integer> prepare(String response) throws Throwable {
                        LogHelper.d("查询订单支付结果：" + response);
                        return formatResult(response);
                    }

                    @Override
                    public void onSuccess(ResultBody<Integer> result) {
                        // A last check at timeout: a paid order still reports COMPLETED, anything
                        // else reports EXCEED.
                        if (result.getCode() == ResultBody.SUCCESS && result.getData() != null && result.getData() == 1) {
                            if (onPayResultCallback != null) {
                                onPayResultCallback.call(Result.COMPLETED);
                            }
                        } else if (onPayResultCallback != null) {
                            onPayResultCallback.call(Result.EXCEED);
                        }
                        ScanQRCodePayDialog.this.dismissAllowingStateLoss();
                    }

                    // A network error or cancellation during the final query also counts as a
                    // timeout, not as a failure.
                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        if (onPayResultCallback != null) {
                            onPayResultCallback.call(Result.EXCEED);
                        }
                        ScanQRCodePayDialog.this.dismissAllowingStateLoss();
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                        if (onPayResultCallback != null) {
                            onPayResultCallback.call(Result.EXCEED);
                        }
                        ScanQRCodePayDialog.this.dismissAllowingStateLoss();
                    }

                    @Override
                    public void onFinished() {
                    }
                });
    }

    /**
     * Picks the first entry whose getResult() is not empty and skips any earlier empty ones;
     * returns null when the list is null, empty or has no usable entry.
     */
    private OrderPayUrl getOrderPayUrl(List<OrderPayUrl> payUrlList) {
        OrderPayUrl result = null;
        if (payUrlList != null && !payUrlList.isEmpty()) {
            for (OrderPayUrl orderPayUrl : payUrlList) {
                if (TextHelper.isNotEmpty(orderPayUrl.getResult())) {
                    result = orderPayUrl;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Uses the views assigned in initView, so initView must have run first.
     */
    @Override
    protected void initData() {
        // Back and outside taps cannot close the dialog; it is closed only by a final result.
        setCancelable(false);
        Bundle arguments = getArguments() != null ? getArguments() : Bundle.EMPTY;
        orderNo = arguments.getString(EXTRA_ORDER_NO, "");
        boolean isWeChatPayType = arguments.getBoolean(EXTRA_PAY_TYPE);
        List<OrderPayUrl> orderPayUrlList = arguments.getParcelableArrayList(EXTRA_PAY_URL);
        OrderPayUrl payUrl = getOrderPayUrl(orderPayUrlList);
        // With no usable URL the callback gets FAILURE, but no message is queued, so nothing is
        // polled.
        if (payUrl == null) {
            LogHelper.e("二维码支付时获取到的对应支付地址为空!");
            if (onPayResultCallback != null) {
                onPayResultCallback.call(Result.FAILURE);
            }
            return;
        }
        payMethodTitleView.setText(isWeChatPayType ? "微信支付" : "支付宝支付");
        payMethodLogoView.setImageDrawable(getDrawable(isWeChatPayType ? "xt_icon_wechat" : "xt_icon_alipay"));
        payMethodTipView.setText(String.format("未检测到%s，请扫码完成支付", isWeChatPayType ? "微信客户端" : "支付宝客户端"));
        final String payUrlFinal = payUrl.getResult();
        // The QR bitmap is built from the chosen URL at 200 x 200, and a null result is treated as
        // a failure.
        Bitmap qrCodeBitmap = DefaultPoolExecutor.getDefault().execute(new java.util.concurrent.Callable<Bitmap>() {
            @Override
            public Bitmap call() {
                return QRCodeHelper.createQRCodeBitmap(payUrlFinal, 200, 200, "1");
            }
        });
        if (qrCodeBitmap != null) {
            qrCodeView.setImageBitmap(qrCodeBitmap);
            // The first poll is sent before its callback is set; the 3 s delay leaves time for the
            // callback that is set just below.
            orderPayResultHandler.sendEmptyMessageDelayed(ACTION_TASK_WHAT, ACTION_TASK_DELAY_MILLIS);
            orderPayResultHandler.setOnTaskCallback(new Runnable() {
                @Override
                public void run() {
                    getOrderPayResult(true);
                }
            });
            // A single timeout message, 180 s after the QR code is shown, independent of the
            // polling chain.
            orderPayResultHandler.sendEmptyMessageDelayed(ACTION_TIMEOUT_WHAT, ACTION_TIMEOUT_DELAY_MILLIS);
            orderPayResultHandler.setTimeoutCallback(new Runnable() {
                @Override
                public void run() {
                    getOrderPayTimeout();
                }
            });
        } else {
            LogHelper.e("扫码支付二维码生成失败!");
            if (onPayResultCallback != null) {
                onPayResultCallback.call(Result.FAILURE);
            }
        }
    }

    @Override
    protected void initView(View parent) {
        loadingDialog = LoadingDialogWrapper.create(getActivity());
        payMethodLogoView = findViewById(parent, "scan_qr_code_pay_method_logo");
        payMethodTitleView = findViewById(parent, "scan_qr_code_pay_method_title");
        qrCodeView = findViewById(parent, "scan_qr_code");
        payMethodTipView = findViewById(parent, "scan_qr_code_tips");
        // The close button does not just close: it runs a manual status query, and the dialog
        // closes only after that query reports.
        findViewById(parent, "scan_qr_code_close").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getOrderPayResult(false);
            }
        });
    }

    /**
     * Removes both pending messages so that no poll or timeout starts once the view is gone.
     */
    @Override
    public void onDestroyView() {
        orderPayResultHandler.removeMessages(ACTION_TASK_WHAT);
        orderPayResultHandler.removeMessages(ACTION_TIMEOUT_WHAT);
        super.onDestroyView();
    }

    public void setOnPayResultCallback(Callback.Callable<Result> onPayResultCallback) {
        this.onPayResultCallback = onPayResultCallback;
    }

    public enum Result {

        COMPLETED, // 完成

        FAILURE, // 失败

        EXCEED // 超时

    }
}
