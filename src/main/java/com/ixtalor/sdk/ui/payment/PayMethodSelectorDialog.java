/*
 * Shows a bottom-anchored dialog from which the user picks a payment method. The options come from
 * parcelable arguments built by toBundle, or, when those are absent, from a token-authenticated
 * POST to the pay-list endpoint. In both cases setPayMethodList keeps the raw entries and builds
 * adapter rows for enabled Alipay and WeChat entries only. Confirm maps the adapter's selected row
 * back to its stored entry through findPayMethodByMethod and hands that entry to onCallback. The
 * width is recomputed from the orientation on start, on resume and on configuration change.
 */
package com.ixtalor.sdk.ui.payment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.DisplayHelper;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.PayMethod;
import com.ixtalor.sdk.data.model.PayMethodOptions;
import com.ixtalor.sdk.data.model.PayMethodOptions.PayList;
import com.ixtalor.sdk.ui.payment.adapter.PayMethodListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 支付方式选择窗
 */
public class PayMethodSelectorDialog extends BaseDialogFragment {

    /**
     * Key for the parcelled PayMethodOptions that toBundle writes and initData reads.
     */
    private static final String EXTRA_PAY_METHOD_LIST = "pay_method_list";

    /**
     * Passing null stores no options, which makes initData fetch the list from the server.
     */
    public static Bundle toBundle(PayMethodOptions payMethodOptions) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(EXTRA_PAY_METHOD_LIST, payMethodOptions);
        return arguments;
    }

    private final PayMethodListAdapter adapter = new PayMethodListAdapter();
    /**
     * Raw server entries are kept so confirm can return the server's entry rather than the
     * adapter's display row.
     */
    private final List<PayList> payMethodList = new ArrayList<>();
    private Callback.Callable<PayList> onCallback;

    @Override
    protected String dialogStyle() {
        return "AppTheme.ThemeOverlay.BottomSheetDialog";
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_pay_method_selector";
    }

    @Override
    protected void initData() {
        setGravity(Gravity.BOTTOM);
        Bundle arguments = getArguments() != null ? getArguments() : Bundle.EMPTY;
        // Null when the arguments carry no options, which selects the network path.
        PayMethodOptions options = arguments.getParcelable(EXTRA_PAY_METHOD_LIST);
        if (options != null) {
            setPayMethodList(options);
        } else {
            getPayMethodList();
        }
    }

    /**
     * Returns the first stored entry whose pay code pairs with the row's mode; only the
     * alipay/ALI_PAY and wxpay/WECHAT_PAY pairings match, and any other case returns null.
     */
    private PayList findPayMethodByMethod(PayMethod method) {
        for (PayList payMethod : payMethodList) {
            if (payMethod.getPayCode().equals(PayResultDispatcher.PAYMENT_METHOD_ALIPAY) && method.getMode() == PayMethod.ALI_PAY) {
                return payMethod;
            }
            if (payMethod.getPayCode().equals(PayResultDispatcher.PAYMENT_METHOD_WECHAT) && method.getMode() == PayMethod.WECHAT_PAY) {
                return payMethod;
            }
        }
        return null;
    }

    @Override
    protected void initView(View rootView) {
        ListView listView = findViewById(rootView, "pay_method_list");
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a row only marks it in the adapter; the choice is committed by the
                // confirm button.
                adapter.setItemCheck(position);
            }
        });
        listView.setAdapter(adapter);

        findViewById(rootView, "pay_method_cancel").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel closes the dialog without invoking the callback.
                dismiss();
            }
        });

        ViewHelper.setSingleClick(findViewById(rootView, "pay_method_confirm"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PayMethod method = adapter.getSelected();
                PayList selectMethod = findPayMethodByMethod(method);
                // No stored entry matches the selected row, for example before the list has
                // loaded, so the user is asked to choose.
                if (selectMethod == null) {
                    ToastHelper.show("请选择一种支付方式!");
                    return;
                }
                // Without a registered callback, confirm leaves the dialog open.
                if (onCallback != null) {
                    onCallback.call(selectMethod);
                    dismissAllowingStateLoss();
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshWindowSize(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
        // No new configuration is passed here, so the current one from resources decides the
        // orientation.
        refreshWindowSize(getResources().getConfiguration());
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshWindowSize(getResources().getConfiguration());
    }

    private void getPayMethodList() {
        // With an empty token no request is sent and the list stays empty.
        String token = AccountManager.with().getToken();
        if (TextHelper.isNotEmpty(token)) {
            Map<String, String> params = new HashMap<>();
            params.put("token", token);
            ClientRequest.with().post(HostConstants.getPayList, params, new Callback.PrepareCallback<String, ResultBody<PayMethodOptions>>() {
                @Override
                public ResultBody<PayMethodOptions> prepare(String rawResult) throws Throwable {
                    // The raw response is parsed here, before onSuccess receives the typed result.
                    return PayMethodOptions.format(rawResult);
                }

                @Override
                public void onSuccess(ResultBody<PayMethodOptions> result) {
                    if (result.getCode() == ResultBody.SUCCESS) {
                        // Skips the update once the fragment has no activity, since
                        // setPayMethodList loads drawables through getActivity.
                        if (getActivity() != null) {
                            setPayMethodList(result.getData());
                        }
                    } else {
                        // A non-success code shows the server's message and leaves the current
                        // list unchanged.
                        ToastHelper.show(result.getMsg());
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // Errors and cancellations both show the same network toast and log the
                    // message.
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

    private void refreshWindowSize(Configuration configuration) {
        // The window is sized only when the activity has a window.
        if (getActivity().getWindow() != null) {
            setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            double maxRatio = 1.0;
            // Portrait uses the full width and landscape uses half; for example, a landscape width
            // of 1920 gives 960 with wrap-content height.
            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                maxRatio = 1.0;
            } else {
                maxRatio = 0.5;
            }
            setDialogWidthAndHeight(BigDecimalHelper.multiplyOperation(DisplayHelper.getScreenWidth(), maxRatio).intValue(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void setPayMethodList(PayMethodOptions options) {
        // Clearing first means a reload replaces the entries instead of appending duplicates.
        if (!payMethodList.isEmpty()) payMethodList.clear();
        // Null options or a null list leave both the stored entries and the adapter empty.
        payMethodList.addAll(options != null && options.getPayList() != null ? options.getPayList() : Collections.<PayList>emptyList());
        List<PayMethod> allPayMethods = new ArrayList<>();
        for (PayList payMethod : payMethodList) {
            // Only entries with payStatus true become rows; unknown pay codes are skipped for
            // display but stay in payMethodList.
            if (payMethod.getPayCode().equals(PayResultDispatcher.PAYMENT_METHOD_ALIPAY) && payMethod.isPayStatus()) {
                allPayMethods.add(PayMethod.newBuilder(PayMethod.ALI_PAY)
                        .setIcon(ResHelper.getDrawable(getActivity(), "xt_icon_alipay"))
                        .setTitle("支付宝支付")
                        .build());
            } else if (payMethod.getPayCode().equals(PayResultDispatcher.PAYMENT_METHOD_WECHAT) && payMethod.isPayStatus()) {
                // The WeChat row is created already checked, so it is preselected whenever it is
                // present.
                allPayMethods.add(PayMethod.newBuilder(PayMethod.WECHAT_PAY)
                        .setIcon(ResHelper.getDrawable(getActivity(), "xt_icon_wechat"))
                        .setTitle("微信支付")
                        .setChecked(true)
                        .build());
            }
        }
        // The reversal shows the last server entry first; for example, server order [alipay,
        // wxpay] shows WeChat above Alipay.
        Collections.reverse(allPayMethods);
        adapter.setDataChanged(allPayMethods);
    }

    /**
     * The callback receives the stored PayList entry that matches the confirmed row.
     */
    public void setOnCallback(Callback.Callable<PayList> onCallback) {
        this.onCallback = onCallback;
    }
}
