/*
 * A login dialog that hosts three child login fragments (mobile, account, quick) in one container
 * and switches between them with three tabs. initView collects the tabs and the container, and
 * initData depends on that container. initData adds all three fragments, registers a broadcast
 * receiver and selects the tab saved under KEY_AUTH_MODE. Each fragment reports back through
 * onAuthFailure or onAuthSuccess. A success either hands the account token to the
 * secondary-account callback, or, for a mobile login with isPassword equal to 1, first asks for a
 * password and posts it. Window width is recomputed on start, resume and configuration change.
 */
package com.ixtalor.sdk.ui.auth;

import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.callback.OnConsumer;
import com.ixtalor.core.ex.HttpException;
import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.DisplayHelper;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.PreferencesHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.Account;
import com.ixtalor.sdk.ui.auth.callback.OnAuthResultCallback;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 描    述	快速登录 账号登录 手机号登录
 */
public class AuthSwitcherDialog extends BaseDialogFragment implements OnAuthResultCallback {
    /**
     * Preference key whose stored value must be an AuthType name, because initData passes it to
     * AuthType.valueOf, which throws IllegalArgumentException for any unknown name; nothing in
     * this class writes it.
     */
    public static final String KEY_AUTH_MODE = "auth_mode";
    /**
     * Tabs in the order initView adds them; setSwitcherFragment compares each index with
     * AuthType.ordinal, so this order must match the ordinal of each tab's mode.
     */
    private final List<TextView> itemTabList = new ArrayList<>();
    private final MobileLoginFragment mobileLoginFragment = MobileLoginFragment.getDefault();
    private final AccountLoginFragment accountLoginFragment = AccountLoginFragment.getDefault();
    private final QuickLoginFragment quickLoginFragment = QuickLoginFragment.getDefault();
    /**
     * Holds the receiver registered in initData so onDestroyView can unregister the same instance.
     */
    private final AtomicReference<AuthBroadcastReceiver> authReceiver = new AtomicReference<>();
    private FrameLayout containerView;
    private LoadingDialogWrapper loadingDialog;
    private OnConsumer<String> onAuthFailureCallback;
    private OnConsumer<String> onStartSecondaryAccountCallback;

    private void refreshWindowSize(Configuration newConfig) {
        if (getActivity().getWindow() != null) {
            // Portrait uses 75% of the screen width and landscape 50%, so a 1080 px wide portrait
            // screen gives 810 px; the height wraps the content.
            double scalar = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? 0.75 : 0.5;
            int w = BigDecimalHelper.multiplyOperation(DisplayHelper.getScreenWidth(), scalar).intValue();
            setDialogWidthAndHeight(w, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Restyles every tab first, then shows the chosen fragment and hides the other two in a single
     * transaction, so exactly one form is visible.
     */
    private void setSwitcherFragment(AuthType authType) {
        for (int i = 0; i < itemTabList.size(); i++) {
            TextView itemTab = itemTabList.get(i);
            // The tab whose index equals the mode's ordinal is marked selected and drawn at 14dip,
            // and every other tab at 12dip.
            boolean isSelected = i == authType.ordinal();
            float fontSize = isSelected ? 14F : 12F;
            itemTab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
            itemTab.setSelected(isSelected);
        }

        FragmentTransaction transaction;
        switch (authType) {
            case MOBILE: {
                transaction = getChildFragmentManager().beginTransaction()
                        .show(mobileLoginFragment)
                        .hide(accountLoginFragment)
                        .hide(quickLoginFragment);
                break;
            }
            case ACCOUNT: {
                transaction = getChildFragmentManager().beginTransaction()
                        .hide(mobileLoginFragment)
                        .show(accountLoginFragment)
                        .hide(quickLoginFragment);
                break;
            }
            case QUICK: {
                transaction = getChildFragmentManager().beginTransaction()
                        .hide(mobileLoginFragment)
                        .hide(accountLoginFragment)
                        .show(quickLoginFragment);
                break;
            }
            // Any other AuthType value restyles the tabs but leaves the fragments' visibility
            // unchanged.
            default: {
                return;
            }
        }
        // Allowing state loss lets the switch go through even after the host has saved its state;
        // the cost is that the change can be lost on restore.
        transaction.commitAllowingStateLoss();
    }

    /**
     * An empty password shows "请输入密码", and one failing TextHelper.verifyPassword shows the format
     * tip. A valid one is posted with the current token to the setPassword endpoint while the
     * loading dialog is shown.
     */
    private void settingLoginPassword(String password) {
        String tips;
        if (TextHelper.isEmpty(password)) {
            tips = "请输入密码";
        } else {
            if (TextHelper.verifyPassword(password)) {
                // The token is read once before the request, so the same value is sent to the
                // server and later forwarded on success.
                String token = AccountManager.with().getToken();
                Map<String, String> parameter = new HashMap<>();
                parameter.put("token", token);
                parameter.put("password", password);
                loadingDialog.show();
                ClientRequest.with().post(HostConstants.setPassword, parameter, new Callback.PrepareCallback<String, ResultBody<String>>() {
                    @Override
                    public ResultBody<String> prepare(String result) throws Throwable {
                        return ResultBody.format(result);
                    }

                    @Override
                    public void onSuccess(ResultBody<String> result) {
                        loadingDialog.dismiss();
                        // The token is forwarded only when the server returns the success code and
                        // a callback is set; otherwise the server's message is shown, including on
                        // a successful reply with no callback.
                        if (result.getCode() == ResultBody.SUCCESS && onStartSecondaryAccountCallback != null) {
                            onStartSecondaryAccountCallback.accept(token);
                        } else {
                            ToastHelper.show(result.getMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        LogHelper.e("设置账号密码失败：" + ex.getMessage());
                        // HttpException messages are shown as they are, and any other failure
                        // shows a generic network error; the loading dialog is dismissed in every
                        // failure path.
                        ToastHelper.show(ex instanceof HttpException ? ex.getMessage() : "网络异常");
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                        ToastHelper.show("网络异常");
                        LogHelper.e(cex.getMessage());
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onFinished() {

                    }
                });
                // The return skips the final toast, which is only for the two validation failures.
                return;
            } else {
                tips = getString("xt_string_pwd_format_tips");
            }
        }
        ToastHelper.show(tips);
    }

    /**
     * The callback is attached after showDialog, and the entered password is routed to
     * settingLoginPassword; this dialog does not dismiss the password dialog itself.
     */
    private void showSettingPasswordDialog() {
        SettingPasswordDialog dialog = new SettingPasswordDialog();
        dialog.showDialog(getChildFragmentManager(), SettingPasswordDialog.class.getSimpleName());
        dialog.setCallback(new SettingPasswordDialog.OnSettingPasswordCallback() {
            @Override
            public void onCallback(SettingPasswordDialog dialog, String pwd) {
                settingLoginPassword(pwd);
            }
        });
    }

    @Override
    protected String dialogStyle() {
        return "AppTheme.ThemeOverlay.Transparent.AlertDialog";
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_auth_switcher";
    }

    @Override
    protected void initData() {
        // Back press and outside touches cannot close the dialog, so it ends only through code or
        // a callback.
        setCancelable(false);
        mobileLoginFragment.setOnAuthResultCallback(this);
        accountLoginFragment.setOnAuthResultCallback(this);
        quickLoginFragment.setOnAuthResultCallback(this);
        // All three fragments are added to the same container once, so switching tabs only toggles
        // their visibility and each form keeps its input.
        getChildFragmentManager().beginTransaction()
                .add(containerView.getId(), mobileLoginFragment)
                .add(containerView.getId(), accountLoginFragment)
                .add(containerView.getId(), quickLoginFragment)
                .commitAllowingStateLoss();

        // The receiver reports to this dialog and is kept so onDestroyView can unregister it.
        authReceiver.set(AuthBroadcastReceiver.register(getActivity(), this));

        // Falls back to MOBILE when no mode has been saved.
        String mode = PreferencesHelper.getDefault().getString(KEY_AUTH_MODE, AuthType.MOBILE.name());
        setSwitcherFragment(AuthType.valueOf(mode));
    }

    @Override
    protected void initView(View root) {
        loadingDialog = LoadingDialogWrapper.create(getActivity());
        containerView = findViewById(root, "xt_auth_container");

        // Clearing first keeps a repeated initView from appending duplicate tabs, which would
        // break the index-to-ordinal mapping.
        itemTabList.clear();

        TextView tvMobileLogin = findViewById(root, "xt_mobile_login");
        itemTabList.add(tvMobileLogin);
        tvMobileLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSwitcherFragment(AuthType.MOBILE);
            }
        });

        TextView tvAccountLogin = findViewById(root, "xt_account_login");
        itemTabList.add(tvAccountLogin);
        tvAccountLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSwitcherFragment(AuthType.ACCOUNT);
            }
        });

        TextView tvQuickRegister = findViewById(root, "xt_quick_register");
        itemTabList.add(tvQuickRegister);
        tvQuickRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSwitcherFragment(AuthType.QUICK);
            }
        });
    }

    /**
     * Only the message is forwarded; the code is ignored, and nothing happens when no failure
     * callback is set.
     */
    @Override
    public void onAuthFailure(int code, String msg) {
        if (onAuthFailureCallback != null) {
            onAuthFailureCallback.accept(msg);
        }
    }

    @Override
    public void onAuthSuccess(Account account, AuthType type) {
        // The password dialog appears only for a mobile login whose account reports isPassword
        // equal to 1; every other success forwards the token directly.
        if (account.getIsPassword() == 1 && type == AuthType.MOBILE) {
            showSettingPasswordDialog();
        } else {
            if (onStartSecondaryAccountCallback != null) {
                onStartSecondaryAccountCallback.accept(account.getToken());
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshWindowSize(newConfig);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the container's views and unregisters the receiver through the activity it was
        // registered with, if one was stored.
        containerView.removeAllViews();
        if (authReceiver.get() != null) {
            getActivity().unregisterReceiver(authReceiver.get());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Width is reapplied on resume as well as on start, using the current orientation.
        refreshWindowSize(getResources().getConfiguration());
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshWindowSize(getResources().getConfiguration());
    }

    public void setOnAuthFailureCallback(OnConsumer<String> callback) {
        this.onAuthFailureCallback = callback;
    }

    /**
     * The consumer receives the account token that starts the next step.
     */
    public void setOnStartGetSecondaryAccountListCallback(OnConsumer<String> callback) {
        this.onStartSecondaryAccountCallback = callback;
    }
}
