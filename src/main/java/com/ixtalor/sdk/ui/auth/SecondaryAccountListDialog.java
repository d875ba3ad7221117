/*
 * Lists the current account's secondary accounts, passed in through the arguments, and lets the
 * user log into one, mark one as default, add another or go back. Each choice except the default
 * change is reported to an OnSecondaryAccountListCallback before the dialog closes. initView must
 * run before initData, which wires listeners onto views that initView looks up. Marking a default
 * posts the stored token to the transfer endpoint and updates the adapter only when the server
 * reports success. When the first-use flag is 0, a tips popup opens under the tips label after 300
 * ms, and opening or closing it posts the token to the login-layer endpoint, whose result is only
 * logged.
 */
package com.ixtalor.sdk.ui.auth;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.DisplayHelper;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.SecondaryAccount;
import com.ixtalor.sdk.ui.auth.adapter.SecondaryAccountAdapter;
import com.ixtalor.sdk.ui.auth.callback.OnSecondaryAccountListCallback;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SecondaryAccountListDialog extends BaseDialogFragment {

    /**
     * Bundle keys shared by toBundle and initData.
     */
    private static final String EXTRA_SECONDARY_ACCOUNT_LIST = "secondary_account_list";
    private static final String EXTRA_FIRST_USER_PLAY = "first_user_play";
    /**
     * Created with the fragment and attached to the list in initView; it also holds the selection
     * that the submit button reads.
     */
    private final SecondaryAccountAdapter adapter = new SecondaryAccountAdapter();

    private TextView tvSubmit;
    private TextView addSubAccount;
    private TextView tvTips;
    /**
     * Optional; when null the buttons still close the dialog but report nothing.
     */
    private OnSecondaryAccountListCallback callback;

    private LoadingDialogWrapper loadingDialog;

    /**
     * Holds the most recently built tips popup so its close icon can dismiss it.
     */
    private PopupWindow popWnd;

    /**
     * Same sizing rule as the other auth dialogs: 75% of the screen width in portrait, 50%
     * otherwise, height wrapping the content.
     */
    private void refreshWindowSize(Configuration newConfig) {
        if (getActivity().getWindow() != null) {
            double widthRatio = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? 0.75 : 0.5;
            setDialogWidthAndHeight(BigDecimalHelper.multiplyOperation(DisplayHelper.getScreenWidth(), widthRatio).intValue(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Posts the account id and its isDefault value as is_all with the stored login token; the
     * adapter changes only after a SUCCESS code, so a failed or cancelled call leaves the list as
     * it was.
     */
    private void setDefaultAccount(final SecondaryAccount account) {
        // Every callback except the empty onFinished dismisses this loading dialog.
        loadingDialog.show();

        String token = AccountManager.with().getToken();

        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("id", String.valueOf(account.getId()));
        params.put("is_all", String.valueOf(account.getIsDefault()));

        ClientRequest.with().post(HostConstants.userPlayTransfer, params, new Callback.PrepareCallback<String, ResultBody<String>>() {
            @Override
            public ResultBody<String> prepare(String rawData) throws Throwable {
                return ResultBody.format(rawData);
            }

            @Override
            public void onSuccess(ResultBody<String> result) {
                loadingDialog.dismiss();
                if (result.getCode() == ResultBody.SUCCESS) {
                    // The same isDefault value that was sent is passed back to the adapter,
                    // keeping the list in step with what the server accepted.
                    adapter.setDefaultSecondaryAccount(account, account.getIsDefault());
                } else {
                    ToastHelper.show(result.getMsg());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastHelper.show("网络异常");
                loadingDialog.dismiss();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                ToastHelper.show("网络异常");
                loadingDialog.dismiss();
            }

            @Override
            public void onFinished() {
            }

        });
    }


    /**
     * Posts only the stored token to the login-layer endpoint; with an empty token nothing is
     * sent, and every outcome is only logged, never shown to the user.
     */
    private void setSecondaryAccountStatus() {
        String token = AccountManager.with().getToken();
        if (!TextHelper.isEmpty(token)) {
            Map<String, String> map = new HashMap<>();
            map.put("token", token);
            ClientRequest.with().post(HostConstants.loginLayer, map, new Callback.PrepareCallback<String, ResultBody<String>>() {
                @Override
                public ResultBody<String> prepare(String rawData) throws Throwable {
                    return ResultBody.format(rawData);
                }

                @Override
                public void onSuccess(ResultBody<String> result) {
                    // The concatenation belongs to the failure branch of the conditional, so the
                    // server message is logged only on failure.
                    LogHelper.e(result.getCode() == ResultBody.SUCCESS ? "LoginLayer update success!" : "LoginLayer update failure!" + result.getMsg());
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    LogHelper.e(ex.getMessage());
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    LogHelper.e(cex.getMessage());
                }

                @Override
                public void onFinished() {
                }

            });
        }
    }

    /**
     * Builds a new popup on each call, 65% of the anchor's parent width (260 pixels for a
     * 400-pixel parent), and drops it below the anchor shifted 240 pixels left and 25 pixels up.
     */
    private void showPopWind(View v) {

        View contentView = LayoutInflater.from(getActivity()).inflate(ResHelper.getLayout(getActivity(), "xt_popwind_small_tips"), null);
        ImageView ivClose = findViewById(contentView,"xt_iv_close");
        // The anchor's parent must be a LinearLayout, otherwise this cast throws.
        LinearLayout parent = (LinearLayout) v.getParent();
        popWnd = new PopupWindow(getActivity());
        popWnd.setContentView(contentView);


        // Outside touches do not close it, leaving the close icon to dismiss it.
        popWnd.setOutsideTouchable(false);
        popWnd.setWidth((int)(parent.getWidth()*0.65));
        //这个数值决定popWinwod弹出的高度
        popWnd.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popWnd.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popWnd.showAsDropDown(v, -240, -25);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing posts the same login-layer update as tapping the tips label does.
                setSecondaryAccountStatus();

                if (popWnd != null){
                    popWnd.dismiss();
                }
            }
        });
    }

    /**
     * Schedules the popup 300 ms later on the given view's message queue, always anchored to
     * tvTips; nothing is scheduled when view is null or showTips is false.
     */
    private void showTipsWindow(View view, boolean showTips){
        if (view != null && showTips) {
            view.postDelayed(new Runnable(){

                @Override
                public void run() {
                    showPopWind(tvTips);
                }
            }, 300);
        }
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_secondary_account_list";
    }

    @Override
    protected void initView(View view) {
        // Back and outside touches cannot close it; only the buttons below dismiss it.
        setCancelable(false);

        loadingDialog = LoadingDialogWrapper.create(getActivity());

        addSubAccount = findViewById(view, "xt_tv_add_account");

        ListView listView = findViewById(view, "xt_list_view");
        listView.setAdapter(adapter);

        tvSubmit = findViewById(view, "xt_tv_submit");

        View tvCancel = findViewById(view, "xt_tv_cancel");
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    // Cancel reports onSwitcherAccount first and then closes.
                    callback.onSwitcherAccount();
                }
                dismissAllowingStateLoss();
            }
        });

        tvTips = findViewById(view, "xt_tv_tips");
        tvTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopWind(v);
                setSecondaryAccountStatus();
            }
        });

    }

    /**
     * Needs initView to have run first, since it attaches listeners to tvSubmit and addSubAccount,
     * which are looked up there, and reads getView() for the tips popup.
     */
    @Override
    protected void initData() {
        // Falls back to an empty bundle when no arguments were set; the first-use flag then reads
        // as 0, so the tips popup is scheduled, and the account list reads as null.
        Bundle arguments;
        if (getArguments() != null) {
            arguments = getArguments();
        } else {
            arguments = Bundle.EMPTY;
        }
        // 检查是否是首次用这个功能
        showTipsWindow(getView(), arguments.getInt(EXTRA_FIRST_USER_PLAY, 0) == 0);

        ArrayList<SecondaryAccount> list = arguments.getParcelableArrayList(EXTRA_SECONDARY_ACCOUNT_LIST);
        adapter.setDataChanged(SecondaryAccount.formatAccountList(list));
        // The adapter's default-change hook leads here, so each default request from a row goes
        // through setDefaultAccount.
        adapter.setOnSetDefaultAccountCallback(new Callback.Callable<SecondaryAccount>() {
            @Override
            public void call(SecondaryAccount account) {
                setDefaultAccount(account);
            }
        });

        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submitting needs an adapter selection; without one a toast asks the user to
                // choose and the dialog stays open.
                if (adapter.getSelectedAccount() == null) {
                    ToastHelper.show("请选择要登录的小号");
                    return;
                }
                SecondaryAccount account = adapter.getSelectedAccount();
                if (callback != null) {
                    // Only the selected account's uid is handed to the callback.
                    callback.onLoginSecondaryAccount(account.getUid());
                }
                dismissAllowingStateLoss();
            }
        });

        addSubAccount.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onAddSecondaryAccount();
                }
                dismissAllowingStateLoss();
            }
        });
    }

    public void setCallback(OnSecondaryAccountListCallback callback) {
        this.callback = callback;
    }

    /**
     * The list must be non-null; it is copied into an ArrayList because Bundle stores parcelable
     * lists only as that type.
     */
    public static Bundle toBundle(List<SecondaryAccount> list, int firstUserPlay) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_FIRST_USER_PLAY, firstUserPlay);
        args.putParcelableArrayList(EXTRA_SECONDARY_ACCOUNT_LIST, new ArrayList<>(list));
        return args;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshWindowSize(newConfig);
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

}
