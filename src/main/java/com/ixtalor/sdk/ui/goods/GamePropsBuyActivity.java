/*
 * Runs the checkout screen for one in-game purchase. It reads an OrderBody from the launching
 * intent and asks the server to create a pre-paid order, then shows whichever balance, voucher,
 * coupon and discount options the server enables. Every price change runs through one chain,
 * voucher to coupon to discount to order total, and each step rewrites its own entry in
 * payMethodMerged, the map shared by the whole screen and sent as the order's pay list. Paying
 * checks the phone binding and security code when balance or a voucher is used, asks for a
 * third-party method if money is still owed, fetches pay links, then opens a QR dialog or a web
 * page. Real-name and anti-addiction checks can block order creation, which is retried once they
 * succeed, and the outcome is broadcast locally before the screen closes.
 */
package com.ixtalor.sdk.ui.goods;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtalor.core.base.BaseActivity;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.content.LocalBroadcastManager;
import com.ixtalor.core.image.ImageManagerImpl;
import com.ixtalor.core.provider.ApplicationWrapper;
import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.KeyValue;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.WaterMarkHelper;
import com.ixtalor.core.widget.MaterialToolBar;
import com.ixtalor.sdk.XTApiCallbacks;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.addiction.AntiAddictionProvider;
import com.ixtalor.sdk.addiction.IAntiAddictionProvider;
import com.ixtalor.sdk.data.AuthResult;
import com.ixtalor.sdk.data.OrderBody;
import com.ixtalor.sdk.data.ResultCode;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.Constant;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.Account;
import com.ixtalor.sdk.data.model.GamePropOrder;
import com.ixtalor.sdk.data.model.GameRechargeUseCoupon;
import com.ixtalor.sdk.data.model.GameRechargeUseVoucher;
import com.ixtalor.sdk.data.model.OrderPayMerged;
import com.ixtalor.sdk.data.model.OrderPayUrl;
import com.ixtalor.sdk.data.model.PayMethodOptions;
import com.ixtalor.sdk.realname.IRealNameAuthProvider;
import com.ixtalor.sdk.realname.OnRealNameAuthResultCallback;
import com.ixtalor.sdk.realname.RealNameAuthProvider;
import com.ixtalor.sdk.ui.auth.TokenExceedAlertDialog;
import com.ixtalor.sdk.ui.auth.UserApiDispatcher;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;
import com.ixtalor.sdk.ui.common.MsgAlertDialog;
import com.ixtalor.sdk.ui.goods.adapter.OrderPayCouponAdapter;
import com.ixtalor.sdk.ui.goods.adapter.OrderPayVoucherAdapter;
import com.ixtalor.sdk.ui.payment.PayCompletedAlertDialog;
import com.ixtalor.sdk.ui.payment.PayMethodSelectorDialog;
import com.ixtalor.sdk.ui.payment.PayResultDispatcher;
import com.ixtalor.sdk.ui.payment.ScanQRCodePayDialog;
import com.ixtalor.sdk.ui.payment.SecurityPayCodeDialog;
import com.ixtalor.sdk.ui.payment.WebPayActivity;
import com.ixtalor.sdk.ui.payment.callback.OnPayResultCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The two interfaces let the real-name provider and PayResultDispatcher call back into this
 * screen. The dispatcher and logout registrations made in initData are undone in onDestroy.
 */
public class GamePropsBuyActivity extends BaseActivity implements OnRealNameAuthResultCallback, OnPayResultCallback {

    /**
     * This code drives the account balance: it sets isBalancePayEnable,
     * and its entry is added or removed with the layoutOverPay row.
     */
    private static final String KEY_MONEY_PAY = "moneypay"; // 余额
    /**
     * This code drives the voucher: it sets isVoucherPayEnable and keys the
     * selected voucher's surplus balance in payMethodMerged.
     */
    private static final String KEY_VOUCHER_PAY = "balancepay"; // 代金券
    /**
     * Pay code of the app-wide discount. Its entry holds the amount saved, not the amount charged,
     * so summing the map counts it as already covered.
     */
    private static final String KEY_DISCOUNT_PAY = "discountpay"; // 折扣
    /**
     * Pay code of the selected coupon. Its entry carries the coupon's face amount and id.
     */
    private static final String KEY_COUPON_PAY = "couponpay"; // 优惠券

    /**
     * The adapters own the selection state. getSelected is read each time the price chain runs, so
     * their selection decides which voucher and which coupon apply.
     */
    private final OrderPayVoucherAdapter voucherAdapter = new OrderPayVoucherAdapter();
    private final OrderPayCouponAdapter couponAdapter = new OrderPayCouponAdapter();

    /**
     * Maps a pay code to its amount entry. The price steps sum it to know how much is already
     * covered, and it is serialised whole into the payList request parameter, so any entry left
     * here is sent to the server. It is cleared when a pay result arrives.
     */
    private final ConcurrentHashMap<String, OrderPayMerged> payMethodMerged = new ConcurrentHashMap<>();
    /**
     * One dialog instance is reused; showOrderCreateFailureDialog dismisses it before showing it
     * again.
     */
    private final OrderCreateFailureDialog createFailureDialog = new OrderCreateFailureDialog();

    /**
     * Both method lists are copied from the created order and handed together to the method
     * selector dialog. The extended list also decides which in-app deductions are enabled.
     */
    private final List<PayMethodOptions.PayList> payList = new ArrayList<>();
    private final List<PayMethodOptions.PayList> payExtendList = new ArrayList<>();

    private LoadingDialogWrapper loadingDialog;

    private IAntiAddictionProvider antiAddictionProvider;
    private IRealNameAuthProvider realNameAuthProvider;

    private ListView listViewCoupon;
    private ListView listViewVoucher;
    private TextView tvCouponNum;
    private TextView tvVoucherNum;

    private RelativeLayout layoutCouponPay; // 优惠券布局
    private RelativeLayout layoutVoucherPay; // 代金券布局
    private RelativeLayout layoutDiscountPay; // 折扣布局
    private RelativeLayout layoutOverPay; // 余额布局

    private TextView tvDiscount, tvDiscountPrice;
    private TextView tvOver, tvOverPayPrice;
    private TextView tvPayPrice, tvPay, tvWelfareCoin;
    private ImageView ivGameIcon;

    private OrderBody orderBody;

    /**
     * The account balance as the server returned it, parsed to a number wherever it is compared.
     * "0.00" keeps the balance row hidden until an order arrives.
     */
    private String balance = "0.00";
    /**
     * The discount in tenths of the full price, so 10 means no discount and 8 means paying 80
     * percent. Values outside the open range 0 to 10 turn the discount off in
     * updatePayPriceDiscount.
     */
    private double app_discount = 10;
    /**
     * The base price every deduction is measured against. It is set from the product price and not
     * reassigned anywhere else in this class.
     */
    private double orderPayPrice;
    /**
     * The server's order number. It stays empty until setOrderBody runs, and it is sent with the
     * pay link request and to the QR dialog.
     */
    private String ordernumber = "";

    /**
     * Gates the pay button: while this is false, a tap retries order creation instead of paying.
     */
    private boolean isCreateOrderCompleted = false;
    /**
     * The four flags start false and change only when the created order lists the matching pay
     * code, taking that method's status.
     */
    private boolean isBalancePayEnable = false;
    private boolean isDiscountPayEnable = false;
    private boolean isCouponPayEnable = false;
    private boolean isVoucherPayEnable = false;

    /**
     * Packs the order under the same key initData reads, so callers must build the launch intent's
     * extras with this.
     */
    public static Bundle toBundle(OrderBody orderBody) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("order_pay_params", orderBody);
        return bundle;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_activity_order_pay";
    }

    @Override
    protected void initData() {
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : Bundle.EMPTY;
        orderBody = extras.getParcelable("order_pay_params");

        // The amount due starts at the full product price and is lowered only by the price chain
        // once the order and the lists arrive.
        orderPayPrice = orderBody.getProductPrice();

        TextView tvOrderNum = findViewById("xt_tv_order_number");
        tvOrderNum.setText(String.format("订单编号:  %s", orderBody.getCpNumber()));

        TextView tvGameName = findViewById("xt_tv_game_name");
        tvGameName.setText(orderBody.getGameName());

        TextView tvPropsName = findViewById("xt_tv_props_name");
        tvPropsName.setText(orderBody.getProductName());

        TextView tvPrice = findViewById("xt_tv_price");
        tvPrice.setText(String.format("￥%s", orderBody.getProductPrice()));

        // tvPayPrice is assigned only in initView, so initView must already have run when this
        // line executes.
        tvPayPrice.setText(String.format("￥%s", orderPayPrice));

        antiAddictionProvider = new AntiAddictionProvider(this);
        realNameAuthProvider = new RealNameAuthProvider();
        // The real-name provider reports back through this activity's OnRealNameAuthResultCallback
        // methods.
        realNameAuthProvider.setOnRealNameAuthResultCallback(this);

        // Both registrations are removed in onDestroy. The logout callback simply finishes this
        // screen.
        UserApiDispatcher.with().addLogoutCallback(onLogoutCallbacks); // 设置账号注销回调
        PayResultDispatcher.with().addCallback(this); // 设置支付回调

        // Order creation starts here; the pay button and the real-name success paths call it again
        // while it has not completed.
        createPaidOrder(); // 创建预支付订单
    }

    @Override
    protected void initView() {
        loadingDialog = LoadingDialogWrapper.create(this);

        MaterialToolBar toolBar = findViewById("game_order_pay_toolbar");
        toolBar.setTitle("订单确认");
        toolBar.setTitleSize(16);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The logged-in username is drawn as a background watermark behind the layout.
        String watermarkContent = AccountManager.with().getUsername();

        View mWatermark = findViewById("xt_layout_watermark");
        WaterMarkHelper.setWaterMarkBackground(mWatermark, watermarkContent);

        tvOver = findViewById("xt_tv_over");
        tvWelfareCoin = findViewById("xt_tv_welfare_coin");
        ivGameIcon = findViewById("xt_iv_game_icon");

        layoutVoucherPay = findViewById("xt_layout_voucher_pay");
        layoutCouponPay = findViewById("xt_layout_coupon_pay");

        layoutDiscountPay = findViewById("xt_layout_discount_pay");
        tvDiscount = findViewById("xt_tv_discount");
        tvDiscountPrice = findViewById("xt_tv_discount_price");

        layoutOverPay = findViewById("xt_layout_over_pay");
        tvOverPayPrice = findViewById("xt_tv_over_pay_price");

        tvPayPrice = findViewById("xt_tv_pay_amount");
        tvPay = findViewById("xt_tv_pay");

        tvVoucherNum = findViewById("xt_tv_voucher_num");
        listViewVoucher = findViewById("xt_list_view_voucher");
        listViewVoucher.setAdapter(voucherAdapter);

        tvCouponNum = findViewById("xt_tv_coupon_num");
        listViewCoupon = findViewById("xt_list_view_coupon");
        listViewCoupon.setAdapter(couponAdapter);

        initListener(); // 初始化监听器
    }

    private void initListener() {
        tvVoucherNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the count label toggles the list and swaps the arrow icon to match: up
                // while the list is open, down while it is closed.
                if (listViewVoucher.getVisibility() == View.VISIBLE) {
                    listViewVoucher.setVisibility(View.GONE);
                    setTextDrawableRight(getDrawable("xt_wallet_down"), tvVoucherNum);
                } else {
                    listViewVoucher.setVisibility(View.VISIBLE);
                    setTextDrawableRight(getDrawable("xt_wallet_up"), tvVoucherNum);
                }
            }
        });

        listViewVoucher.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter updates its selection and then runs the callback. That restarts the
                // whole price chain from the voucher step, so coupon, discount and balance are
                // recomputed on the new base.
                voucherAdapter.setVoucherSelectStatus(position, new Runnable() {
                    @Override
                    public void run() {
                        updatePayPriceVoucher(voucherAdapter.getSelected());
                    }
                });
            }
        });

        tvCouponNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listViewCoupon.getVisibility() == View.VISIBLE) {
                    listViewCoupon.setVisibility(View.GONE);
                    setTextDrawableRight(getDrawable("xt_wallet_down"), tvCouponNum);
                } else {
                    listViewCoupon.setVisibility(View.VISIBLE);
                    setTextDrawableRight(getDrawable("xt_wallet_up"), tvCouponNum);
                }
            }
        });

        listViewCoupon.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A coupon change restarts the chain from the coupon step and leaves the voucher
                // entry as it is.
                couponAdapter.setCouponSelectStatus(position, new Runnable() {
                    @Override
                    public void run() {
                        updatePayPriceCoupon(couponAdapter.getSelected());
                    }
                });
            }
        });

        layoutOverPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deselecting drops the balance entry before recomputing, so updatePayPriceOrder
                // sees the row unselected and shows the full remaining amount. Selecting lets
                // updatePayPriceOrder add a fresh balance entry.
                if (layoutOverPay.isSelected()) {
                    layoutOverPay.setSelected(false);
                    payMethodMerged.remove(KEY_MONEY_PAY);
                } else {
                    layoutOverPay.setSelected(true);
                }

                updatePayPriceOrder();
            }
        });

        tvPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 如果订单未创建成功，则重试订单创建
                if (!isCreateOrderCompleted) {
                    createPaidOrder();
                    return;
                }

                // Balance or voucher use needs a bound phone and a security code before paying. An
                // account missing either gets the confirm dialog, whose confirm closes this
                // screen.
                if (payMethodMerged.containsKey(KEY_MONEY_PAY)
                        || payMethodMerged.containsKey(KEY_VOUCHER_PAY)) { // 如果包含余额支付,则必须进行安全密码验证

                    if (!AccountManager.with().hasMobile()) {
                        showConfirmDialog("还未绑定手机号，现在去绑定?");
                    } else {
                        if (AccountManager.with().hasSecurityCode()) {
                            // A security code exists at this point, so checkSecurityPayCode
                            // decides whether it must actually be typed.
                            checkSecurityPayCode(); // 校验密码验证开关
                        } else {
                            showConfirmDialog("还未设置安全密码，现在去设置?");
                        }
                    }

                } else {
                    // With only coupon or discount entries, or none at all, the flow goes straight
                    // to method selection with an empty pay token.
                    showThirdPartyPay(""); // 第三方支付
                }
            }
        });
    }

    /**
     * Confirming reopens the SDK menu and closes the checkout.
     */
    private void showConfirmDialog(String msg) {
        new MsgAlertDialog.Builder()
                .setTitle("提示")
                .setMessage(msg)
                .setOnConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        XTApiManager.with().showMenu(true);
                        finish();
                    }
                })
                .show(getFragmentManager());
    }

    /**
     * Called when order creation returns 302. It asks the server whether the player has hit the
     * online-time limit. A success code with a non-zero data code shows the time-out dialog, which
     * closes the screen; any other answer shows the message passed in from the order response.
     */
    private void checkPlayerOnlineTime(final String msg) {
        String token = AccountManager.with().getToken();
        // With no token there is no request and no feedback at all.
        if (!TextHelper.isNotEmpty(token)) {
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);

        ClientRequest.with().post(HostConstants.getUserIndulgeNew, params, new Callback.PrepareCallback<String, ResultBody<Integer>>() {
            @Override
            public ResultBody<Integer> prepare(String result) throws Throwable {
                JSONObject json = new JSONObject(result);
                int code = json.optInt("code");
                String message = json.optString("msg");

                // The inner data code becomes the body's data and the outer code stays the result
                // code. Without a data object, only the code and message are kept.
                return json.has("data") && json.optJSONObject("data") != null ?
                        ResultBody.create(json.optJSONObject("data").optInt("code"), code, message) :
                        ResultBody.create(code, message);
            }

            @Override
            public void onSuccess(ResultBody<Integer> result) {
                if (result.getCode() == ResultBody.SUCCESS && result.getData() != 0) {
                    showRealNamePlayerOnlineTimeOutDialog();
                } else {
                    ToastHelper.show(msg);
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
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
        });
    }

    /**
     * Asks whether the user may pay without entering the security code. A true status skips the
     * password and pays with an empty token, and false opens the password dialog. A non-success
     * code leaves the screen as it is, with no message.
     */
    private void checkSecurityPayCode() {
        String token = AccountManager.with().getToken();
        if (!TextHelper.isNotEmpty(token)) {
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("token", token);

        ClientRequest.with().post(HostConstants.checkFreePassword, params, new Callback.PrepareCallback<String, ResultBody<Boolean>>() {
            @Override
            public ResultBody<Boolean> prepare(String result) throws Throwable {
                JSONObject json = new JSONObject(result);
                int code = json.optInt("code");
                String message = json.optString("msg");

                return json.has("data") && json.optJSONObject("data") != null ?
                        ResultBody.create(json.optJSONObject("data").optBoolean("status"), code, message) :
                        ResultBody.create(code, message);
            }

            @Override
            public void onSuccess(ResultBody<Boolean> result) {
                if (result.getCode() == ResultBody.SUCCESS) {
                    if (result.getData()) {
                        // 第三方支付
                        showThirdPartyPay("");
                    } else {
                        // 余额支付，弹出密码输入弹框
                        showSecurityPayCodeDialog();
                    }

                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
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
        });
    }

    /**
     * Creates the server-side pre-paid order for the item. An account whose id-card status is
     * non-zero but is not real-name verified gets the failure dialog instead of a request, and a
     * missing token or uid returns silently. On success setOrderBody fills the screen; 301 shows
     * the failure dialog, 302 checks online time, a token-exceeded code shows the other-device
     * dialog, and any other code shows the server message.
     */
    private void createPaidOrder() {
        LogHelper.e("创建预支付单");
        Account account = AccountManager.with().getAccount();
        if (account != null
                && account.getIdCardStatus() != 0
                && !account.isRealNameAuth()) {
            LogHelper.e("玩家未实名，创建预支付单失败！");
            showOrderCreateFailureDialog();
            return;
        }

        String uid = AccountManager.with().getUid();
        // A null account gives an empty token, which the check below turns into a silent return.
        String token = account != null ? account.getToken() : "";

        if (!TextHelper.isNotEmpty(token) || !TextHelper.isNotEmpty(uid)) {
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("token", token);
        params.put("cpnumber", orderBody.getCpNumber());
        params.put("goods_name", orderBody.getProductName());
        params.put("goods_desc", orderBody.getProductDesc());
        // The amount is sent as the double's string form, e.g. 6.0 for a price of 6.
        params.put("orderamount", String.valueOf(orderBody.getProductPrice()));

        ClientRequest.with().post(HostConstants.createSpendOrderNews, params, new Callback.PrepareCallback<String, ResultBody<GamePropOrder>>() {
            @Override
            public ResultBody<GamePropOrder> prepare(String result) throws Throwable {
                return GamePropOrder.format(result);
            }

            @Override
            public void onSuccess(ResultBody<GamePropOrder> result) {
                if (result.getCode() == ResultBody.SUCCESS) {
                    setOrderBody(result.getData()); // 设置订单数据
                } else if (result.getCode() == 301) {
                    showOrderCreateFailureDialog();
                } else if (result.getCode() == 302) {
                    checkPlayerOnlineTime(result.getMsg());
                } else if (result.getCode() == ResultBody.TOKEN_EXCEED) {
                    TokenExceedAlertDialog.show(GamePropsBuyActivity.this); // 弹出在其他设备登录弹框
                } else {
                    ToastHelper.show(result.getMsg());
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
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
        });
    }

    /**
     * Dismissing before showing lets the single instance be shown again, and the auth listener is
     * attached after showDialog. The listener opens the real-name dialog, or, when the account
     * already counts as verified, refreshes its status from the server through getUserPi.
     */
    private void showOrderCreateFailureDialog() {
        if (createFailureDialog.isVisible()) {
            createFailureDialog.dismissAllowingStateLoss();
        }
        createFailureDialog.showDialog(getFragmentManager());
        createFailureDialog.setAuthListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AccountManager.with().isRealNameAuth()) { // 弹出实名认证弹框
                    realNameAuthProvider.setVisitors(true)
                            .setOnlineTimeOut(false)
                            .showRealNameAuthDialog(GamePropsBuyActivity.this, false);
                } else {
                    getUserPi(); // 刷新用户实名状态
                }
            }
        });
    }

    /**
     * Applies the created order. It marks creation done so the pay button pays, stores the order
     * number, loads the game icon, parses the discount and the balance, copies both pay lists, and
     * then enables or hides each deduction row.
     */
    private void setOrderBody(GamePropOrder body) {
        // 保存下单信息
        LogHelper.e("预支付单创建完成，设置订单数据");
        isCreateOrderCompleted = true;
        ordernumber = body.getOrderNumber();

        ImageManagerImpl.with().bind(ivGameIcon, body.getGameIcon(), ApplicationWrapper.getImageDefaultOption());

        // The discount value passes through BigDecimalHelper before becoming a double, so a value
        // of 8 becomes 8.0 tenths.
        app_discount = BigDecimalHelper.format(body.getAppDiscount().getValue()).doubleValue();

        String welfareCoins = body.getWelfare();
        balance = body.getBalance();

        tvOver.setText(balance);
        tvWelfareCoin.setText(welfareCoins);

        payList.clear();
        payList.addAll(body.getPayList());

        payExtendList.clear();
        payExtendList.addAll(body.getPayListExtend());

        // 刷新支付方式开启状态
        refreshPayMethodEnableStatus(body.getPayListExtend());
    }

    /**
     * Sets the four enable flags from their matching pay codes and ignores any other code. It then
     * shows or hides each deduction row and starts the first price computation.
     */
    private void refreshPayMethodEnableStatus(List<PayMethodOptions.PayList> list) {
        for (PayMethodOptions.PayList payMethod : list) {
            String payCode = payMethod.getPayCode();
            switch (payCode) {
                case KEY_MONEY_PAY:
                    isBalancePayEnable = payMethod.isPayStatus();
                    break;
                case KEY_VOUCHER_PAY:
                    isVoucherPayEnable = payMethod.isPayStatus();
                    break;
                case KEY_DISCOUNT_PAY:
                    isDiscountPayEnable = payMethod.isPayStatus();
                    break;
                case KEY_COUPON_PAY:
                    isCouponPayEnable = payMethod.isPayStatus();
                    break;
            }
        }

        layoutVoucherPay.setVisibility(isVoucherPayEnable ? View.VISIBLE : View.GONE);
        // When vouchers are enabled, the coupon list is fetched only from inside the voucher
        // request's callbacks. The two requests therefore run one after the other, voucher first,
        // and the price chain sees both results.
        if (isVoucherPayEnable) {
            getVoucherList();
        } else if (isCouponPayEnable) {
            getCouponList();
        } else {
            // With neither list to fetch, the chain still runs once with no voucher, so the
            // discount, the balance and the displayed total are filled in.
            updatePayPriceVoucher(null);
        }

        layoutCouponPay.setVisibility(isCouponPayEnable ? View.VISIBLE : View.GONE);

        // A value of exactly 10 is full price, so the row stays hidden even when the discount is
        // enabled. The label reads e.g. "折扣(8.0折)" because the double is formatted with %s.
        if (isDiscountPayEnable && app_discount != 10) {
            layoutDiscountPay.setVisibility(View.VISIBLE);
            tvDiscount.setText(String.format("折扣(%s折)", app_discount));
        } else {
            layoutDiscountPay.setVisibility(View.GONE);
        }

        // The balance row is shown only when balance pay is enabled and the parsed balance is
        // above zero, so "0.00" hides it.
        double balancePay = BigDecimalHelper.format(balance).doubleValue();
        boolean isShowOverPay = isBalancePayEnable && balancePay > 0;
        layoutOverPay.setVisibility(isShowOverPay ? View.VISIBLE : View.GONE);
        // Preselecting makes the balance apply by default; the user taps the row to stop using it.
        layoutOverPay.setSelected(isShowOverPay);
    }

    /**
     * Fetches the first page of vouchers usable for the current pay price. On success the label
     * shows the server's total, and a non-empty list is opened with its first voucher preselected.
     * On any failure the list is cleared and hidden. Each path then reruns the price chain from
     * the voucher step with the adapter's current selection.
     */
    private void getVoucherList() {
        String token = AccountManager.with().getToken();
        if (!TextHelper.isNotEmpty(token)) {
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("page", "1");
        params.put("orderamount", String.valueOf(orderPayPrice));

        ClientRequest.with().post(HostConstants.getVouchersList, params, new Callback.PrepareCallback<String, ResultBody<Pair<Integer, List<GameRechargeUseVoucher>>>>() {
            @Override
            public ResultBody<Pair<Integer, List<GameRechargeUseVoucher>>> prepare(String result) throws Throwable {
                LogHelper.d("代金券：" + result);
                return GameRechargeUseVoucher.format(result);
            }

            @Override
            public void onSuccess(ResultBody<Pair<Integer, List<GameRechargeUseVoucher>>> result) {
                // The coupon fetch is started at the top of every voucher outcome, whether or not
                // the voucher request succeeded.
                if(isCouponPayEnable){
                    getCouponList();
                }

                if (result.getCode() == ResultBody.SUCCESS) {
                    int total = result.getData().first;
                    // The count is the server's total, while the rows below come from page 1 only.
                    tvVoucherNum.setText(String.format("共%s张可用", total));

                    List<GameRechargeUseVoucher> rows = result.getData().second;
                    if (rows != null && !rows.isEmpty()) {
                        // The list opens by itself when rows exist, so the preselected voucher is
                        // visible.
                        listViewVoucher.setVisibility(View.VISIBLE);

                        setTextDrawableRight(getDrawable("xt_wallet_up"), tvVoucherNum);

                        if (rows.size() > 0) {
                            GameRechargeUseVoucher firstVoucher = rows.get(0);
                            // Preselecting the first row makes the first voucher apply without a
                            // tap.
                            firstVoucher.setSelected(true);
                        }

                        voucherAdapter.setData(rows);

                    } else {
                        listViewVoucher.setVisibility(View.GONE);
                        setTextDrawableRight(getDrawable("xt_wallet_down"), tvVoucherNum);
                    }

                } else {
                    tvVoucherNum.setText("共0张可用");
                    listViewVoucher.setVisibility(View.GONE);
                }

                updatePayPriceVoucher(voucherAdapter.getSelected()); // 更新支付信息
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                LogHelper.e("代金券：" + cex.getMessage());
                tvVoucherNum.setText("共0张可用");

                // The adapter is emptied so the chain below runs without a voucher left over from
                // an earlier response.
                voucherAdapter.clear();
                listViewVoucher.setVisibility(View.GONE);
                updatePayPriceVoucher(voucherAdapter.getSelected()); // 更新支付信息

                if(isCouponPayEnable){
                    getCouponList();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogHelper.e("代金券：" + ex.getMessage());
                tvVoucherNum.setText("共0张可用");

                voucherAdapter.clear();
                listViewVoucher.setVisibility(View.GONE);
                updatePayPriceVoucher(voucherAdapter.getSelected()); // 更新支付信息
                if(isCouponPayEnable){
                    getCouponList();
                }
            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Fetches the first page of coupons for the current pay price and preselects the first row,
     * the same way as the voucher fetch. Every outcome ends by rerunning the chain from the coupon
     * step.
     */
    private void getCouponList() {
        String token = AccountManager.with().getToken();
        if (!TextHelper.isNotEmpty(token)) {
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("page", "1");
        params.put("orderamount", String.valueOf(orderPayPrice));

        ClientRequest.with().post(HostConstants.getCouponList, params, new Callback.PrepareCallback<String, ResultBody<Pair<Integer, List<GameRechargeUseCoupon>>>>() {
            @Override
            public ResultBody<Pair<Integer, List<GameRechargeUseCoupon>>> prepare(String result) throws Throwable {
                return GameRechargeUseCoupon.format(result);
            }

            @Override
            public void onSuccess(ResultBody<Pair<Integer, List<GameRechargeUseCoupon>>> result) {
                if (result.getCode() == ResultBody.SUCCESS) {
                    int total = result.getData().first;
                    tvCouponNum.setText(String.format("共%s张可用", total));

                    List<GameRechargeUseCoupon> rows = result.getData().second;
                    if (rows != null && !rows.isEmpty()) {
                        listViewCoupon.setVisibility(View.VISIBLE);
                        setTextDrawableRight(getDrawable("xt_wallet_up"), tvCouponNum);

                        if (rows.size() > 0) {
                            GameRechargeUseCoupon firstCoupon = rows.get(0);
                            firstCoupon.setSelected(true);
                        }

                        couponAdapter.setData(rows);

                    } else {
                        listViewCoupon.setVisibility(View.GONE);
                        setTextDrawableRight(getDrawable("xt_wallet_down"), tvCouponNum);
                    }

                    GameRechargeUseCoupon coupon = couponAdapter.getSelected();

                    // A coupon worth at least the product price covers the order alone, so the
                    // voucher selection is reset and the chain runs without a voucher. For
                    // example, a 10.00 coupon on a 6.00 item clears the chosen voucher.
                    if(coupon != null && BigDecimalHelper.format(coupon.getAmount()).doubleValue() >= orderBody.getProductPrice()){
                        voucherAdapter.resetSelectStatus();
                        updatePayPriceVoucher(null); // 更新支付信息
                    }
                } else {
                    // On a non-success code the list and the adapter are left as they were; only
                    // the label changes.
                    tvCouponNum.setText("共0张可用");
                }

                // This runs on every success path, so the coupon entry tracks the adapter even
                // after the voucher reset above.
                updatePayPriceCoupon(couponAdapter.getSelected()); // 更新支付信息
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                LogHelper.e("优惠券：" + cex.getMessage());
                // 刷新数据
                tvCouponNum.setText("共0张可用");

                couponAdapter.clear();
                listViewCoupon.setVisibility(View.GONE);
                updatePayPriceCoupon(couponAdapter.getSelected()); // 更新支付信息
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogHelper.e("优惠券：" + ex.getMessage());
                // 刷新数据
                tvCouponNum.setText("共0张可用");

                couponAdapter.clear();
                listViewCoupon.setVisibility(View.GONE);
                updatePayPriceCoupon(couponAdapter.getSelected()); // 更新支付信息
            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Last step of the price chain. It sums every entry already in the map. If the balance row is
     * enabled, positive and selected, it records how much balance to use: nothing when the entries
     * already cover the price, the remainder when the balance is enough, or else the whole
     * balance. Example: a price of 100 with entries summing 52 and a balance of 20 records 20 from
     * the balance and shows ￥28 due.
     */
    private void updatePayPriceOrder() {
        // 更新实付金额
        double payAmount = 0; // 已付款金额
        // The sum includes any balance entry still present. The chain steps remove that entry
        // first so the balance is not counted twice.
        for (Map.Entry<String, OrderPayMerged> item : payMethodMerged.entrySet()) {
            OrderPayMerged orderPayMerged = item.getValue();
            double entryPayAmount = BigDecimalHelper.format(orderPayMerged.getPayAmount()).doubleValue();
            payAmount = BigDecimalHelper.add(payAmount, entryPayAmount);
        }

        double balancePay = BigDecimalHelper.format(balance).doubleValue();
        if (isBalancePayEnable && balancePay > 0 && layoutOverPay.isSelected()) {
            OrderPayMerged merged = new OrderPayMerged();
            merged.setPayCode(KEY_MONEY_PAY);

            // For example, a price of 6 with a coupon of 10 is already covered, so the balance use
            // is 0 and nothing is due.
            if (payAmount >= orderPayPrice) {
                // 已付金额已超过订单金额
                merged.setPayAmount("0.0");
                tvOverPayPrice.setText("-￥0.0");
                tvPayPrice.setText("￥0.0");

            } else {
                // 已付金额小于订单金额
                double needPayAmount = BigDecimalHelper.subtract(orderPayPrice, payAmount); // 需要支付的金额
                // 余额 >= 需要支付的金额
                if (balancePay >= needPayAmount) {
                    // A balance of 50 against 48 needed uses exactly 48, not the whole balance.
                    merged.setPayAmount(String.valueOf(needPayAmount));
                    tvOverPayPrice.setText(String.format("-￥%s", needPayAmount));
                    tvPayPrice.setText("￥0.0");
                } else {
                    merged.setPayAmount(balancePay + "");
                    tvOverPayPrice.setText(String.format("-￥%s", balancePay));

                    tvPayPrice.setText(String.format("￥%s", BigDecimalHelper.subtract(needPayAmount, balancePay)));
                }
            }

            setTextDrawableRight(getDrawable("xt_wallet_pay_type_check"), tvOverPayPrice);
            payMethodMerged.put(KEY_MONEY_PAY, merged);

        } else {

            // 清空余额
            payMethodMerged.remove(KEY_MONEY_PAY);
            tvOverPayPrice.setText("-￥0.0");
            setTextDrawableRight(getDrawable("xt_wallet_pay_type_normal"), tvOverPayPrice);

            if (payAmount >= orderPayPrice) {
                tvPayPrice.setText("￥0.0");
            } else {
                tvPayPrice.setText(String.format("￥%s", BigDecimalHelper.subtract(orderPayPrice, payAmount)));
            }

        }

    }

    /**
     * setCompoundDrawables draws a drawable within its current bounds, so the bounds are set to
     * the drawable's minimum size first; without them the icon would not appear.
     */
    private void setTextDrawableRight(Drawable drawable, TextView view) {
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        view.setCompoundDrawables(null, null, drawable, null);
    }

    /**
     * Coupon step of the chain. It drops the balance and discount entries so they are recomputed
     * on the new base, sets or removes the coupon entry with the coupon's amount and id, and then
     * continues to the discount step.
     */
    private void updatePayPriceCoupon(GameRechargeUseCoupon coupon) {
        // 清空余额
        payMethodMerged.remove(KEY_MONEY_PAY);
        payMethodMerged.remove(KEY_DISCOUNT_PAY);

        if (isCouponPayEnable && coupon != null) {
            payMethodMerged.put(KEY_COUPON_PAY, OrderPayMerged.create(KEY_COUPON_PAY, coupon.getAmount(), String.valueOf(coupon.getId())));
        } else {
            payMethodMerged.remove(KEY_COUPON_PAY);
        }

        updatePayPriceDiscount(); // 更新折扣
    }

    /**
     * First step of the chain. It drops the balance and discount entries and sets or removes the
     * voucher entry from the voucher's surplus balance and id. It then runs the coupon step with
     * the coupon adapter's current selection, so every later entry is rebuilt.
     */
    private void updatePayPriceVoucher(GameRechargeUseVoucher voucher) {
        // 清空余额
        payMethodMerged.remove(KEY_MONEY_PAY);
        payMethodMerged.remove(KEY_DISCOUNT_PAY);

        if (isVoucherPayEnable && voucher != null) {
            payMethodMerged.put(KEY_VOUCHER_PAY, OrderPayMerged.create(KEY_VOUCHER_PAY, voucher.getSurplusBalance(), String.valueOf(voucher.getId())));
        } else {
            payMethodMerged.remove(KEY_VOUCHER_PAY);
        }

        updatePayPriceCoupon(couponAdapter.getSelected()); // 更新优惠券数据
    }

    /**
     * Discount step. When the discount is on and strictly between 0 and 10, it applies to what
     * remains after the other entries, and the amount saved is stored as the discount entry.
     * Example: a price of 100 with a voucher of 30 and a coupon of 10 leaves 60; at 8 tenths the
     * payable part is 48, so the entry is 12. Otherwise the entry is removed. It ends by running
     * the order step.
     */
    private void updatePayPriceDiscount() {
        if (isDiscountPayEnable && app_discount > 0 && app_discount < 10) {
            double payAmount = 0; // 已付款金额
            for (Map.Entry<String, OrderPayMerged> item : payMethodMerged.entrySet()) {
                OrderPayMerged orderPayMerged = item.getValue();
                double entryPayAmount = BigDecimalHelper.format(orderPayMerged.getPayAmount()).doubleValue();
                payAmount = BigDecimalHelper.add(payAmount, entryPayAmount);
            }

            OrderPayMerged discountPay = new OrderPayMerged();
            discountPay.setPayCode(KEY_DISCOUNT_PAY);

            if (payAmount >= orderPayPrice) {
                discountPay.setPayAmount("0.0");
                tvDiscountPrice.setText("-￥0.0");
            } else {
                double needPayAmount = BigDecimalHelper.subtract(orderPayPrice, payAmount);
                // Multiplying app_discount by 0.1 turns tenths into a rate, e.g. 8 becomes 0.8.
                double discountAmount = BigDecimalHelper.multiply(needPayAmount,
                        BigDecimalHelper.multiply(app_discount, 0.1));

                double payDiscountAmount = BigDecimalHelper.subtract(needPayAmount, discountAmount);

                discountPay.setPayAmount(String.valueOf(payDiscountAmount));
                tvDiscountPrice.setText(String.format("-￥%s", payDiscountAmount));
            }

            payMethodMerged.put(KEY_DISCOUNT_PAY, discountPay);
        } else {
            payMethodMerged.remove(KEY_DISCOUNT_PAY);
            tvDiscountPrice.setText("-￥0.0");
        }

        updatePayPriceOrder(); // 更新统计金额
    }

    /**
     * Starts the payment. Any Alipay or WeChat entry from an earlier attempt is removed before
     * summing, so the remainder reflects only the deductions. If money is still owed, the method
     * selector opens and the chosen method gets an entry for that remainder. Otherwise pay links
     * are requested at once with no third-party method. payToken is the security dialog's result,
     * or empty when no code was asked for.
     */
    private void showThirdPartyPay(final String payToken) {
        payMethodMerged.remove(PayResultDispatcher.PAYMENT_METHOD_ALIPAY); // 支付宝
        payMethodMerged.remove(PayResultDispatcher.PAYMENT_METHOD_WECHAT); // 微信

        // 更新实付金额
        double payAmount = 0; // 已付款金额
        for (Map.Entry<String, OrderPayMerged> item : payMethodMerged.entrySet()) {
            OrderPayMerged orderPayMerged = item.getValue();
            double entryPayAmount = BigDecimalHelper.format(orderPayMerged.getPayAmount()).doubleValue();
            payAmount = BigDecimalHelper.add(payAmount, entryPayAmount);
        }
        // 还需需要支付的金额
        double needPayAmount = BigDecimalHelper.subtract(orderPayPrice, payAmount);

        // The sum is captured for the dialog callback, so the chosen method's amount uses the
        // deductions as they stood when the dialog opened.
        final double discountedAmount = payAmount;

        if (needPayAmount > 0) {
            Bundle args = PayMethodSelectorDialog.toBundle(new PayMethodOptions(payList, payExtendList));
            String tag = PayMethodSelectorDialog.class.getSimpleName();

            PayMethodSelectorDialog dialog = new PayMethodSelectorDialog();
            dialog.showDialog(getFragmentManager(), tag, args);
            dialog.setOnCallback(new Callback.Callable<PayMethodOptions.PayList>() {
                @Override
                public void call(PayMethodOptions.PayList selectedPayMethod) {

                    // With both entries present, the WeChat one is dropped and Alipay kept, so at
                    // most one of the two remains before the chosen code is added.
                    if (payMethodMerged.containsKey(PayResultDispatcher.PAYMENT_METHOD_ALIPAY)) { // 支付宝
                        payMethodMerged.remove(PayResultDispatcher.PAYMENT_METHOD_WECHAT);
                    }

                    if (payMethodMerged.containsKey(PayResultDispatcher.PAYMENT_METHOD_WECHAT)) { // 微信
                        payMethodMerged.remove(PayResultDispatcher.PAYMENT_METHOD_ALIPAY);
                    }

                    String payCode = selectedPayMethod.getPayCode();

                    double needPayAmount = BigDecimalHelper.subtract(orderPayPrice, discountedAmount);
                    payMethodMerged.put(payCode, OrderPayMerged.create(payCode, String.valueOf(needPayAmount)));

                    boolean hasAliPayOrWeChatPay = checkHasAliPayOrWeChatPay(selectedPayMethod);
                    getOrderPayUrl(payToken, hasAliPayOrWeChatPay);
                }
            });

        } else {
            getOrderPayUrl(payToken, false);
        }
    }


    /**
     * Returns true for a WeChat method with an enabled status when WeChat is installed, or for any
     * non-WeChat code with an enabled status when Alipay is installed. Example: a WeChat method
     * whose status is false falls to the else branch, where isAlipay is false, so the result is
     * false.
     */
    public boolean checkHasAliPayOrWeChatPay(PayMethodOptions.PayList payMethod) {
        boolean isWeChatPay = payMethod.getPayCode().equals(PayResultDispatcher.PAYMENT_METHOD_WECHAT);
        boolean isAlipay = !isWeChatPay;
        boolean isClient = (isWeChatPay && payMethod.isPayStatus());
        boolean hasAppInstalled;

        if (isClient) {
            hasAppInstalled = Constant.isWeChatInstalled();
        } else {
            hasAppInstalled = isAlipay && payMethod.isPayStatus() && Constant.isAliPayInstalled();
        }

        return hasAppInstalled;
    }

    /**
     * Requests pay links for the created order, with the whole map as payList. is_client is sent
     * as "0" when hasAliPayOrWeChatPay is true and "1" otherwise, and the same flag picks the pay
     * route in startPay. A non-success code, a cancellation or an error reports failure, which
     * closes the screen.
     */
    private void getOrderPayUrl(String payToken, boolean hasAliPayOrWeChatPay) {
        Map<String, String> params = new HashMap<>();
        params.put("order_type", "spend");
        params.put("pay_token", payToken);
        params.put("ordernumber", ordernumber);
        params.put("is_client", hasAliPayOrWeChatPay ? "0" : "1");
        params.put("token", AccountManager.with().getToken());
        params.put("payList", OrderPayMerged.toConverter(payMethodMerged));

        loadingDialog.show();
        ClientRequest.with().post(HostConstants.payOrderNew, params, new Callback.PrepareCallback<String, ResultBody<List<OrderPayUrl>>>() {
            @Override
            public ResultBody<List<OrderPayUrl>> prepare(String result) throws Throwable {
                JSONObject json = new JSONObject(result);

                int code = json.optInt("code");
                String message = json.optString("msg");

                // A missing or non-array data field yields a result without data.
                if (!json.has("data") || json.optJSONArray("data") == null) {
                    return ResultBody.create(code, message);
                }

                List<OrderPayUrl> payUrlList = new ArrayList<>();
                JSONArray payUrls = json.optJSONArray("data");

                for (int i = 0; i < (payUrls != null ? payUrls.length() : 0); i++) {
                    String name = payUrls.optJSONObject(i).optString("name");
                    String payResult = payUrls.optJSONObject(i).optString("result");

                    payUrlList.add(OrderPayUrl.create(name, payResult));
                }

                return ResultBody.create(payUrlList, code, message);
            }

            @Override
            public void onSuccess(ResultBody<List<OrderPayUrl>> result) {
                loadingDialog.dismiss();
                if (result.getCode() == ResultBody.SUCCESS) {
                    // 获取支付链接成功
                    startPay(result.getData(), hasAliPayOrWeChatPay);
                } else {
                    onPayResult(PayResultDispatcher.PAYMENT_FAILURE);
                    ToastHelper.show(result.getMsg());
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                onPayResult(PayResultDispatcher.PAYMENT_FAILURE);
                ToastHelper.show("网络异常");
                loadingDialog.dismiss();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                onPayResult(PayResultDispatcher.PAYMENT_FAILURE);
                ToastHelper.show("网络异常");
                loadingDialog.dismiss();
            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Keeps only links with a non-empty result that are for Alipay or WeChat, and reports success
     * when none remain. When isClient is false a QR dialog shows the links, and its outcome leads
     * to the completed dialog or the expiry notice. When it is true, WebPayActivity is started
     * with the links.
     */
    private void startPay(List<OrderPayUrl> payChildren, boolean isClient) {
        List<OrderPayUrl> children = new ArrayList<>();

        for (OrderPayUrl payUrl : payChildren) {
            if (TextHelper.isNotEmpty(payUrl.getResult())
                    && (payUrl.hasAliPay() || payUrl.hasWeChatPay())) {
                children.add(payUrl);
            }
        }

        if (children.isEmpty()) {
            onPayResult(PayResultDispatcher.PAYMENT_SUCCESS);
            return;
        }

        if (!isClient) {
            // 从游戏内打开支付
            ScanQRCodePayDialog dialog = ScanQRCodePayDialog.show(this, isWeChatPayMethod(children), ordernumber, children);
            dialog.setOnPayResultCallback(new Callback.Callable<ScanQRCodePayDialog.Result>() {
                @Override
                public void call(ScanQRCodePayDialog.Result completed) {
                    // Any result other than EXCEED shows the completed dialog, told whether the
                    // payment completed. EXCEED shows only the expiry notice, and no result is
                    // reported.
                    if (completed != ScanQRCodePayDialog.Result.EXCEED) {
                        showPayCompletedDialog(completed == ScanQRCodePayDialog.Result.COMPLETED);
                    } else {
                        showPayTimeoutDialog();
                    }
                }
            });

        } else {
            // 跳到接口设置的支付
            Intent intent = new Intent(this, WebPayActivity.class);
            intent.putExtras(WebPayActivity.toBundle(children));
            startActivity(intent);
        }

    }

    /**
     * True if any link with a result is a WeChat one; this is passed to the QR dialog as its
     * WeChat flag.
     */
    private boolean isWeChatPayMethod(List<OrderPayUrl> children) {
        boolean hasWeChat = false;

        for (OrderPayUrl payUrl : children) {
            if (TextHelper.isNotEmpty(payUrl.getResult()) && payUrl.hasWeChatPay()) {
                hasWeChat = true;
            }
        }
        return hasWeChat;
    }

    /**
     * The dialog's answer becomes a success or failure result, which is broadcast and closes the
     * screen.
     */
    private void showPayCompletedDialog(boolean isPayCompleted) {
        PayCompletedAlertDialog dialog = PayCompletedAlertDialog.show(getFragmentManager(), isPayCompleted);
        dialog.setOnCompletedCallback(new Callback.Callable<Boolean>() {
            @Override
            public void call(Boolean isCompleted) {
                onPayResult(isCompleted ? PayResultDispatcher.PAYMENT_SUCCESS : PayResultDispatcher.PAYMENT_FAILURE);
            }
        });
    }

    /**
     * The notice has no cancel button and neither closes the screen nor reports a result.
     */
    private void showPayTimeoutDialog() {
        new MsgAlertDialog.Builder()
                .setTitle("提示")
                .setMessage("二维码已失效，请重新支付！")
                .setCancelButtonEnable(false)
                .show(getFragmentManager());
    }

    /**
     * The string the dialog returns is passed on as the pay token for the pay link request.
     */
    private void showSecurityPayCodeDialog() {
        SecurityPayCodeDialog dialog = new SecurityPayCodeDialog();
        dialog.showDialog(getFragmentManager(), SecurityPayCodeDialog.class.getSimpleName());
        dialog.setOnCallback(new Callback.Callable<String>() {
            @Override
            public void call(String token) {
                showThirdPartyPay(token);
            }
        });
    }

    /**
     * The screen finishes right after the dialog is shown, so the purchase is abandoned.
     */
    private void showRealNamePlayerOnlineTimeOutDialog() {
        antiAddictionProvider.setVisitors(false)
                .setOnlineTimeOut(false)
                .setTimeOutType(false)
                .showRealNamePlayerOnlineTimeOutDialog(this);
        finish();
    }

    /**
     * Re-checks real-name status on the server with the name and id card stored on the account.
     * Success stores the returned pi alongside that name and id, broadcasts a success result and
     * creates the order again. Any failure broadcasts a failure result and shows the creation
     * failure dialog again. Without an account or token it returns silently.
     */
    private void getUserPi() {
        final Account account = AccountManager.with().getAccount();
        if (account == null || !TextHelper.isNotEmpty(account.getToken())) {
            return;
        }

        final String realname = account.getRealName();
        final String idcard = account.getIdCard();

        HashMap<String, String> params = new HashMap<>();
        params.put("idcard", idcard);
        params.put("realname", realname);
        params.put("token", account.getToken());

        ClientRequest.with().post(HostConstants.getUserPi, params, new Callback.PrepareCallback<String, ResultBody<Pair<Integer, String>>>() {
            @Override
            public ResultBody<Pair<Integer, String>> prepare(String result) throws Throwable {
                JSONObject json = new JSONObject(result);
                int code = json.optInt("code");
                String message = json.optString("msg");

                return json.has("data") && json.optJSONObject("data") != null ?
                        ResultBody.create(Pair.create(
                                json.optJSONObject("data").optInt("real_status"),
                                json.optJSONObject("data").optString("pi")), code, message)
                        : ResultBody.create(code, message);
            }

            @Override
            public void onSuccess(ResultBody<Pair<Integer, String>> result) {
                if (result.getCode() == ResultBody.SUCCESS) {
                    String pi = result.getData().second;
                    AccountManager.with().modifyAccount(new KeyValue("real_name", realname),
                            new KeyValue("id_card", idcard), new KeyValue("pi", pi));

                    setRealNameAuthCompleted(account);
                } else {
                    setRealNameAuthFailure();
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                setRealNameAuthFailure();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                setRealNameAuthFailure();
            }

            @Override
            public void onFinished() {

            }
        });

    }

    /**
     * Showing the failure dialog again gives the user another attempt at verification.
     */
    private void setRealNameAuthFailure() {
        AuthResult authResult = AuthResult.buildRealNameAuthResult(ResultCode.REAL_NAME_AUTH_AUTH_FAILURE);
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(AuthResult.createRealNameAuthResultIntent(authResult));

        showOrderCreateFailureDialog();
    }

    /**
     * The broadcast carries the uid, nickname, play token, id card and real name, and order
     * creation is then retried.
     */
    private void setRealNameAuthCompleted(Account account) {
        AuthResult authResult = new AuthResult();
        authResult.setCode(ResultCode.REAL_NAME_AUTH_SUCCESS);
        authResult.setUid(AccountManager.with().getUid());
        authResult.setNickname(account.getNickname());
        authResult.setToken(AccountManager.with().getUserPlayToken());
        authResult.setIdCard(account.getIdCard());
        authResult.setRealName(account.getRealName());

        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(AuthResult.createRealNameAuthResultIntent(authResult));

        createPaidOrder();
    }

    /**
     * Any logout status closes the checkout.
     */
    private final XTApiCallbacks.OnLogoutCallbacks onLogoutCallbacks = new XTApiCallbacks.OnLogoutCallbacks() {
        @Override
        public void onCallback(int status) {
            finish();
        }
    };

    /**
     * Removes both registrations made in initData, so the dispatchers stop calling back into this
     * activity after it is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        PayResultDispatcher.with().removeCallback(this); // 取消支付回调监听
        UserApiDispatcher.with().removeLogoutCallback(onLogoutCallbacks);
    }

    /**
     * Cancelling verification only closes the failure dialog. The order stays uncreated, and the
     * pay button will retry it.
     */
    @Override
    public void onRealNameAuthCancel(boolean fromRealNameAuth, boolean isRealNameAuthFailure, boolean isAuthenticationTimeOut) {
        if (createFailureDialog.isVisible()) {
            createFailureDialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Successful verification closes the failure dialog and retries order creation.
     */
    @Override
    public void onRealNameAuthCompleted(int realStatus, String uid, String nickname, String pi) {
        if (createFailureDialog.isVisible()) {
            createFailureDialog.dismissAllowingStateLoss();
        }
        LogHelper.e("实名认证完成");
        createPaidOrder();
    }

    @Override
    public void showAntiAddictionAlertDialog() {
        if (createFailureDialog.isVisible()) {
            createFailureDialog.dismissAllowingStateLoss();
        }

        String idCard = AccountManager.with().getIdCard();
        // The first flag tells the provider whether an id card is stored for the account.
        antiAddictionProvider.showAntiAddictionAlertDialog(this, !idCard.isEmpty(), true);
    }

    /**
     * Every pay outcome ends here, success or failure. The status is broadcast under the
     * ".GameRechargeResult" action built from this context, the merged entries are discarded, and
     * the screen closes.
     */
    @Override
    public void onPayResult(int status) {
        Intent intent = new Intent(Constant.getAction(this, ".GameRechargeResult"));
        intent.putExtra("game_recharge_result", status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        payMethodMerged.clear();
        finish();
    }
}
