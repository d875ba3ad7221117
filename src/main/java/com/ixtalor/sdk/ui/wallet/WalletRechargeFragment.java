/*
 * Lets a signed-in user pick a recharge amount, either from a preset tile or by typing a custom
 * figure, and choose between two payment apps. It then posts a recharge request and opens the
 * returned payment URL in WebPayActivity. The chosen amount lives only as the text of
 * currencyAmount. The tiles and the custom-input watcher write that text, and toPayment reads it.
 * paymentMethod and orderNumber are fields shared between the click handlers and the network
 * callbacks. The fragment registers with PayResultDispatcher in initData and unregisters in
 * onDestroyView, and onPayResult asks the server for the order status before updating the balance.
 */
package com.ixtalor.sdk.ui.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.NumberDigitFilter;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.core.widget.MaterialToolBar;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.Constant;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.OrderPayUrl;
import com.ixtalor.sdk.ui.payment.PayResultDispatcher;
import com.ixtalor.sdk.ui.payment.WebPayActivity;
import com.ixtalor.sdk.ui.payment.callback.OnPayResultCallback;

import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WalletRechargeFragment extends BaseFragment implements OnPayResultCallback {

    /**
     * Key under which toBundle stores the balance text and initData reads it back.
     */
    public static final String EXTRA_WALLET_BALANCE = "wallet_balance";

    private TextView tvCurrentBalance;
    private TextView tvPay200, tvPay300, tvPay500, tvPay1000, tvPay2000, tvPayCustomize;
    private LinearLayout xtLayoutInput;
    private EditText etAmount;
    private LinearLayout xtLayoutWxPay, xtLayoutZfbPay;
    private ImageView xtCbWx, xtCbZfb;
    private TextView currencyAmount;
    private TextView tvPay;

    /**
     * Host-supplied actions, null until their setters run; each use checks for null, so an unset
     * action is simply skipped.
     */
    private Runnable onBackCallback;
    private Runnable onPayResultCallback;

    /**
     * Defaults to WeChat to match xtCbWx being selected in initView; the two payment-row listeners
     * keep this field and the two checkbox selections in step.
     */
    private String paymentMethod = PayResultDispatcher.PAYMENT_METHOD_WECHAT;

    /**
     * Set from the recharge response in onSuccess and read by onPayResult; while it is null or
     * empty, onPayResult reports failure instead of querying the server.
     */
    private String orderNumber;

    /**
     * Builds the arguments for this fragment; the balance string is shown as given in
     * tvCurrentBalance, without any formatting.
     */
    public static Bundle toBundle(String balance) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_WALLET_BALANCE, balance);
        return bundle;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_wallet_recharge";
    }

    @Override
    protected void initView(View rootView) {
        MaterialToolBar toolBar = findViewById(rootView, "wallet_recharge_toolbar");
        toolBar.setTitleSize(16);
        toolBar.setTitleCentered(false);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onBackCallback != null) {
                    onBackCallback.run();
                }
            }
        });
        tvCurrentBalance = findViewById(rootView, "xt_tv_current_balance");
        tvPay200 = findViewById(rootView, "xt_text_pay_200");
        // Preset labels only prefix the currency symbol for display; the amount actually posted
        // comes from the text of currencyAmount.
        tvPay200.setText(String.format("%s200", BigDecimalHelper.getCurrencySymbol()));
        tvPay300 = findViewById(rootView, "xt_text_pay_300");
        tvPay300.setText(String.format("%s300", BigDecimalHelper.getCurrencySymbol()));
        tvPay500 = findViewById(rootView, "xt_text_pay_500");
        tvPay500.setText(String.format("%s500", BigDecimalHelper.getCurrencySymbol()));
        tvPay1000 = findViewById(rootView, "xt_text_pay_1000");
        tvPay1000.setText(String.format("%s1000", BigDecimalHelper.getCurrencySymbol()));
        tvPay2000 = findViewById(rootView, "xt_text_pay_2000");
        tvPay2000.setText(String.format("%s2000", BigDecimalHelper.getCurrencySymbol()));
        tvPayCustomize = findViewById(rootView, "xt_text_pay_customize");
        TextView customAmountSymbol = findViewById(rootView, "xt_custom_amount_symbol");
        customAmountSymbol.setText(BigDecimalHelper.getCurrencySymbol());
        xtLayoutInput = findViewById(rootView, "xt_layout_input");
        etAmount = findViewById(rootView, "xt_et_amount");
        etAmount.setFilters(new InputFilter[]{new NumberDigitFilter(0)});
        xtLayoutWxPay = findViewById(rootView, "xt_layout_wx_pay");
        xtCbWx = findViewById(rootView, "xt_cb_wx");
        xtLayoutZfbPay = findViewById(rootView, "xt_layout_zfb_pay");
        xtCbZfb = findViewById(rootView, "xt_cb_zfb");
        TextView tvCurrencySymbol = findViewById(rootView, "xt_currency_symbol");
        tvCurrencySymbol.setText(BigDecimalHelper.getCurrencySymbol());
        currencyAmount = findViewById(rootView, "xt_tv_amount");
        tvPay = findViewById(rootView, "xt_tv_pay");

        // Initial state selects the 1000 tile and shows "1000.00", matching what the tvPay1000
        // listener sets; change both together so the first screen agrees with a tap on that tile.
        tvPay1000.setSelected(true);
        currencyAmount.setText("1000.00");
        xtCbWx.setSelected(true);
        xtCbZfb.setSelected(false);

        // Each preset selects its tile, hides and empties the custom input, then writes its fixed
        // amount; the amount is written after clearing so any text-change handling of the emptied
        // field cannot leave 0.00 showing.
        tvPay200.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTextSelect(tvPay200);
                xtLayoutInput.setVisibility(View.GONE);
                etAmount.setText("");
                currencyAmount.setText("200.00");
            }
        });
        tvPay300.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTextSelect(tvPay300);
                xtLayoutInput.setVisibility(View.GONE);
                etAmount.setText("");
                currencyAmount.setText("300.00");
            }
        });
        tvPay500.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTextSelect(tvPay500);
                xtLayoutInput.setVisibility(View.GONE);
                etAmount.setText("");
                currencyAmount.setText("500.00");
            }
        });
        tvPay1000.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTextSelect(tvPay1000);
                xtLayoutInput.setVisibility(View.GONE);
                etAmount.setText("");
                currencyAmount.setText("1000.00");
            }
        });
        tvPay2000.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTextSelect(tvPay2000);
                xtLayoutInput.setVisibility(View.GONE);
                etAmount.setText("");
                currencyAmount.setText("2000.00");
            }
        });
        // The custom tile shows the input again and restores the amount from text already typed,
        // e.g. "150" becomes "150.00"; empty input shows "0.00", which toPayment rejects.
        tvPayCustomize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTextSelect(tvPayCustomize);
                xtLayoutInput.setVisibility(View.VISIBLE);
                String customize = etAmount.getText().toString().trim();
                if (TextHelper.isEmpty(customize)) {
                    currencyAmount.setText("0.00");
                } else {
                    currencyAmount.setText(customize + ".00");
                }
            }
        });
        // The two payment rows behave like a radio pair: choosing one deselects the other and
        // updates paymentMethod, which toPayment both checks and posts.
        xtLayoutWxPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                xtCbWx.setSelected(true);
                xtCbZfb.setSelected(false);
                paymentMethod = PayResultDispatcher.PAYMENT_METHOD_WECHAT;
            }
        });
        xtLayoutZfbPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                xtCbZfb.setSelected(true);
                xtCbWx.setSelected(false);
                paymentMethod = PayResultDispatcher.PAYMENT_METHOD_ALIPAY;
            }
        });
        tvPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toPayment();
            }
        });
        // Runs after each edit of the custom field: empty text is treated as "0", so the display
        // reads 0.00; otherwise the number is formatted to two decimals rounding down, e.g. "250"
        // shows as 250.00.
        ViewHelper.setOnAfterTextChangedListener(etAmount, new Callback.Callable<String>() {
            @Override
            public void call(String param) {
                if (param == null || param.isEmpty()) {
                    param = "0";
                }
                Number number = BigDecimalHelper.format(param);
                String formattedNumber = BigDecimalHelper.formatAmount(number, 2, RoundingMode.DOWN);
                currencyAmount.setText(formattedNumber);
            }
        });
    }

    @Override
    protected void initData() {
        // Registering here and removing in onDestroyView ties payment-result callbacks to the
        // view's lifetime, since the result handling writes to tvCurrentBalance.
        PayResultDispatcher.with().addCallback(this);
        Bundle bundle = getArguments();
        if (bundle == null) {
            // Missing arguments fall back to an empty bundle, so the balance read below is null
            // rather than the call failing.
            bundle = Bundle.EMPTY;
        }
        String balance = bundle.getString(EXTRA_WALLET_BALANCE);
        tvCurrentBalance.setText(balance);
    }

    @Override
    public void onDestroyView() {
        PayResultDispatcher.with().removeCallback(this);
        super.onDestroyView();
    }

    /**
     * Clears all six tiles and then marks the given one, so exactly one tile stays selected.
     */
    private void setTextSelect(TextView textView) {
        tvPay200.setSelected(false);
        tvPay300.setSelected(false);
        tvPay500.setSelected(false);
        tvPay1000.setSelected(false);
        tvPay2000.setSelected(false);
        tvPayCustomize.setSelected(false);
        textView.setSelected(true);
    }

    /**
     * Checks run in order: login token, a nonzero amount, then the chosen payment app being
     * installed. The first failing check sets the message that is toasted at the end. Only when
     * all checks pass is the recharge posted, and the early return then skips that toast.
     */
    private void toPayment() {
        String msg;
        if (!AccountManager.with().isAuthToken()) {
            msg = "请先登录";
        } else {
            // The displayed text is sent as the amount, and the zero check compares it with the
            // exact string "0.00", so it must keep the two-decimal form that the tiles and the
            // watcher produce.
            String amount = currencyAmount.getText().toString();
            if (amount.equals("0.00")) {
                msg = "请选择充值金额";
            } else if (paymentMethod.equals(PayResultDispatcher.PAYMENT_METHOD_WECHAT) && !Constant.isWeChatInstalled()) {
                msg = "未检测到微信客户端，请安装后重试。";
            } else if (paymentMethod.equals(PayResultDispatcher.PAYMENT_METHOD_ALIPAY) && !Constant.isAliPayInstalled()) {
                msg = "未检测到支付宝客户端，请安装后重试。";
            } else {
                Map<String, String> map = new HashMap<>();
                map.put("token", AccountManager.with().getToken());
                map.put("paycode", paymentMethod);
                map.put("amount", amount);
                // The raw response is parsed in prepare, and the result goes to onSuccess; network
                // errors and cancellation only toast and log, leaving orderNumber unchanged.
                ClientRequest.with().post(HostConstants.rechargeParking, map, new Callback.PrepareCallback<String, ResultBody<Pair<OrderPayUrl, String>>>() {
                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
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

                    // Reads code and msg, and when data is a JSON object builds a pair of the
                    // payment URL (paycode plus the "from" field) and the order number; without a
                    // data object the body carries only code and message.
                    @Override
                    public ResultBody<Pair<OrderPayUrl, String>> prepare(String json) throws Throwable {
                        JSONObject jsonObject = new JSONObject(json);
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        ResultBody<Pair<OrderPayUrl, String>> body;
                        if (jsonObject.has("data") && jsonObject.optJSONObject("data") != null) {
                            JSONObject data = jsonObject.optJSONObject("data");
                            String paycode = data.optString("paycode");
                            String url = data.optString("from");
                            String order = data.optString("ordernumber");
                            OrderPayUrl payUrl = OrderPayUrl.create(paycode, url);
                            Pair<OrderPayUrl, String> pair = Pair.create(payUrl, order);
                            body = ResultBody.create(pair, code, msg);
                        } else {
                            body = ResultBody.create(code, msg);
                        }
                        return body;
                    }

                    @Override
                    public void onSuccess(ResultBody<Pair<OrderPayUrl, String>> body) {
                        // On a success code the order number is kept for onPayResult, and the
                        // single payment URL is passed to WebPayActivity as a one-element list;
                        // any other code shows the server's message.
                        if (body.getCode() == ResultBody.SUCCESS) {
                            orderNumber = body.getData().second;
                            OrderPayUrl payUrl = body.getData().first;
                            Intent intent = new Intent(getActivity(), WebPayActivity.class);
                            intent.putExtras(WebPayActivity.toBundle(Collections.singletonList(payUrl)));
                            startActivity(intent);
                        } else {
                            ToastHelper.show(body.getMsg());
                        }
                    }
                });
                // Returning here keeps the shared toast at the end of the method for validation
                // failures only.
                return;
            }
        }
        ToastHelper.show(msg);
    }

    @Override
    public void onPayResult(int status) {
        // A status of 1 means the payment flow reported success. The server is still queried,
        // because only the order status confirms the recharge.
        if (status == PayResultDispatcher.PAYMENT_SUCCESS && !TextHelper.isEmpty(orderNumber)) {
            getOrderPaymentResult(orderNumber);
        } else {
            ToastHelper.show("支付失败");
        }
    }

    /**
     * Posts the token and order number and expects data.status and data.money back; the outcome is
     * always reported through a toast, including network errors and cancellation.
     */
    private void getOrderPaymentResult(String orderNumber) {
        Map<String, String> map = new HashMap<>();
        map.put("token", AccountManager.with().getToken());
        map.put("ordernumber", orderNumber);
        ClientRequest.with().post(HostConstants.getRechargeOrderStatus, map, new Callback.PrepareCallback<String, ResultBody<Pair<Integer, String>>>() {
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastHelper.show("充值失败");
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                ToastHelper.show("充值失败");
            }

            @Override
            public void onFinished() {

            }

            @Override
            public ResultBody<Pair<Integer, String>> prepare(String json) throws Throwable {
                JSONObject jsonObject = new JSONObject(json);
                int code = jsonObject.optInt("code");
                String msg = jsonObject.optString("msg");
                ResultBody<Pair<Integer, String>> body;
                if (jsonObject.has("data") && jsonObject.optJSONObject("data") != null) {
                    JSONObject dataObject = jsonObject.optJSONObject("data");
                    // Missing status or money fields default to 0 and an empty string through
                    // optInt and optString, so a status of 0 ends up in the failure branch below.
                    int status = dataObject != null ? dataObject.optInt("status") : 0;
                    String balance = dataObject != null ? dataObject.optString("money") : "";
                    body = ResultBody.create(Pair.create(status, balance), code, msg);
                } else {
                    body = ResultBody.create(code, msg);
                }
                return body;
            }

            @Override
            public void onSuccess(ResultBody<Pair<Integer, String>> body) {
                String msg;
                // Three outcomes: a non-success code shows the server's msg, a status other than 1
                // shows failure, and status 1 replaces the shown balance with money and runs the
                // host callback before showing success.
                if (body.getCode() == ResultBody.SUCCESS) {
                    if (body.getData().first == 1) {
                        tvCurrentBalance.setText(body.getData().second);
                        if (onPayResultCallback != null) {
                            onPayResultCallback.run();
                        }
                        msg = "充值成功";
                    } else {
                        msg = "充值失败";
                    }
                } else {
                    msg = body.getMsg();
                }
                ToastHelper.show(msg);
            }
        });
    }

    /**
     * Runs when the toolbar navigation icon is clicked; the fragment itself does not pop or close
     * anything.
     */
    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }

    /**
     * Runs only after the server confirms a paid order, after the balance text has been updated.
     */
    public void setOnPayResultCallback(Runnable onPayResultCallback) {
        this.onPayResultCallback = onPayResultCallback;
    }
}
