/*
 * Runs the SDK login flow inside one Activity and reports every outcome through UserApiDispatcher.
 * login shows a permissions and agreement prompt when needed, then showAuthDialog opens either the
 * auto-login dialog or the login-method switcher. Both paths end in getSecondaryAccountList, which
 * logs into a stored or default secondary account, or else shows the list dialog or creates one. A
 * successful loginSecondaryAccount saves the result and hands off to obtainConfiguration, which
 * stores the real-name fields, notifies success and sends a local broadcast. Dialogs are found by
 * their class-name tags, one shared loading dialog covers the requests, and a main-looper
 * LoginHandler delivers the delayed auto-login message back to accept.
 */
package com.ixtalor.sdk.ui.auth;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.view.View;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.callback.OnConsumer;
import com.ixtalor.core.content.LocalBroadcastManager;
import com.ixtalor.core.ex.HttpException;
import com.ixtalor.core.permissions.PermissionHelper;
import com.ixtalor.core.task.TaskControllerImpl;
import com.ixtalor.core.util.DateHelper;
import com.ixtalor.core.util.DeviceHelper;
import com.ixtalor.core.util.KeyValue;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.PreferencesHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.sdk.XTApiCallbacks;
import com.ixtalor.sdk.data.AuthResult;
import com.ixtalor.sdk.data.RoleBody;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.Constant;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.Account;
import com.ixtalor.sdk.data.model.SdkConfiguration;
import com.ixtalor.sdk.data.model.SecondaryAccount;
import com.ixtalor.sdk.data.model.SecondaryAccountLoginResult;
import com.ixtalor.sdk.ui.agreement.PermissionsPromptDialog;
import com.ixtalor.sdk.ui.auth.callback.OnSecondaryAccountListCallback;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;
import com.ixtalor.sdk.ui.common.UnopenedServiceDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Implements OnConsumer<Message> as well as the provider interface, so its own LoginHandler can
 * pass main-thread messages straight back to accept.
 */
public class UserApiProvider implements IUserApiProvider, OnConsumer<Message> {

    /**
     * These simple class names are the fragment tags used to show, find, remove and dismiss each
     * dialog; dismissAllDialog walks all five of them.
     */
    private static final String TAG_AUTO_LOGIN = AutoLoginDialog.class.getSimpleName();
    private static final String TAG_AUTH_SWITCHER = AuthSwitcherDialog.class.getSimpleName();
    private static final String TAG_UNOPENED_SERVICE = UnopenedServiceDialog.class.getSimpleName();
    private static final String TAG_SECONDARY_ACCOUNT = SecondaryAccountListDialog.class.getSimpleName();
    private static final String TAG_CREATE_SECONDARY_ACCOUNT = CreateSecondaryAccountDialog.class.getSimpleName();
    /**
     * The only message "what" code posted here; accept ignores messages with any other value.
     */
    private static final int ACTION_AUTO_LOGIN_ACCOUNT = 0x2711;

    /**
     * Holds the single LoginHandler that posts and receives the auto-login message; getHandler
     * rebuilds it if the reference is ever empty.
     */
    private final AtomicReference<LoginHandler> loginHandler = new AtomicReference<>();
    /**
     * Starts true and is only read and written through isAfterSwitchAccountAutoLogin and
     * setAfterSwitchAccountAutoLogin.
     */
    private final AtomicBoolean isAfterSwitchAccountAutoLogin = new AtomicBoolean(true);
    /**
     * One loading dialog shared by every request that shows progress; each request shows it, and
     * its cancel, error and success callbacks dismiss it.
     */
    private final LoadingDialogWrapper loadingDialog;
    private final Activity activity;

    /**
     * Wires this provider in as the handler's consumer before any auto-login message can be
     * posted, so a delayed message always has a receiver.
     */
    public UserApiProvider(Activity activity) {
        this.activity = activity;
        LoginHandler handler = new LoginHandler();
        handler.setOnCallback(this);
        loginHandler.set(handler);
        loadingDialog = LoadingDialogWrapper.create(activity);
    }

    /**
     * 添加小号
     * @param inputName 小号昵称
     */
    private void addSecondaryAccount(String inputName) {
        // The token is read at call time, and the same value is reused on success to fetch the
        // list again.
        String token = AccountManager.with().getToken();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("mac", DeviceHelper.getMacAddress());
        // An empty or null input gets a generated nickname: "xh" followed by the eight characters
        // returned by TextHelper.getRandomCode(8).
        String nickname = TextHelper.isNotEmpty(inputName) ? inputName : "xh" + TextHelper.getRandomCode(8);
        params.put("nickname", nickname);
        loadingDialog.show();
        ClientRequest.with()
            .post(HostConstants.userPlayRegister, params, new Callback.PrepareCallback<String, ResultBody<String>>() {
                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    // A cancelled create request counts as a failure of the whole login, but any
                    // open dialogs stay on screen.
                    UserApiDispatcher.with().notifyLoginFailure("添加小号失败!");
                    loadingDialog.dismiss();
                }

                @Override
                public void onError(Throwable throwable, boolean isOnCallback) {
                    // An HttpException carries a message worth showing, so it is forwarded; any
                    // other throwable gets the fixed failure text.
                    if (throwable instanceof HttpException) {
                        String message = throwable.getMessage();
                        UserApiDispatcher.with().notifyLoginFailure(message);
                    } else {
                        UserApiDispatcher.with().notifyLoginFailure("添加小号失败!");
                    }
                    loadingDialog.dismiss();
                }

                @Override
                public void onFinished() {

                }

                @Override
                public void onSuccess(ResultBody<String> bodyResult) {
                    // Dismissed before branching because the success branch starts
                    // getSecondaryAccountList, which shows the loading dialog again.
                    loadingDialog.dismiss();
                    // After a successful create, the list is fetched again with the same token, so
                    // the new account goes through the usual selection rules below.
                    if (bodyResult.getCode() == ResultBody.SUCCESS) {
                        //添加小号成功
                        getSecondaryAccountList(token);
                    } else if (bodyResult.getCode() == ResultBody.TOKEN_EXCEED) {
                        // When the token limit is hit, an alert is shown and every login dialog is
                        // closed; no failure callback is sent on this path.
                        TokenExceedAlertDialog.show(getActivity());
                        dismissAllDialog();
                    } else {
                        // Any other code sends the server message as a failure but leaves the
                        // dialogs open, so the create dialog can be used again.
                        UserApiDispatcher.with().notifyLoginFailure(bodyResult.getMsg());
                    }
                }

                @Override
                public ResultBody<String> prepare(String rawResult) throws Throwable {
                    // prepare turns the raw response string into a ResultBody before onSuccess
                    // sees it.
                    return ResultBody.format(rawResult);
                }
            });
    }

    /**
     * 关闭所有弹出框
     */
    private void dismissAllDialog() {
        // Each of the five tagged dialogs is dismissed only if it exists, is visible and is a
        // BaseDialogFragment; hidden or absent ones are skipped without error.
        Fragment switcherFragment = getFragmentManager().findFragmentByTag(TAG_AUTH_SWITCHER);
        if (switcherFragment != null && switcherFragment.isVisible() && switcherFragment instanceof BaseDialogFragment) {
            ((BaseDialogFragment) switcherFragment).dismissAllowingStateLoss();
        }
        Fragment autoLoginFragment = getFragmentManager().findFragmentByTag(TAG_AUTO_LOGIN);
        if (autoLoginFragment != null && autoLoginFragment.isVisible() && autoLoginFragment instanceof BaseDialogFragment) {
            ((BaseDialogFragment) autoLoginFragment).dismissAllowingStateLoss();
        }
        Fragment secondaryAccountFragment = getFragmentManager().findFragmentByTag(TAG_SECONDARY_ACCOUNT);
        if (secondaryAccountFragment != null && secondaryAccountFragment.isVisible() && secondaryAccountFragment instanceof BaseDialogFragment) {
            ((BaseDialogFragment) secondaryAccountFragment).dismissAllowingStateLoss();
        }
        Fragment createSecondaryAccountFragment = getFragmentManager().findFragmentByTag(TAG_CREATE_SECONDARY_ACCOUNT);
        if (createSecondaryAccountFragment != null && createSecondaryAccountFragment.isVisible() && createSecondaryAccountFragment instanceof BaseDialogFragment) {
            ((BaseDialogFragment) createSecondaryAccountFragment).dismissAllowingStateLoss();
        }
        Fragment unopenedServiceFragment = getFragmentManager().findFragmentByTag(TAG_UNOPENED_SERVICE);
        if (unopenedServiceFragment != null && unopenedServiceFragment.isVisible() && unopenedServiceFragment instanceof BaseDialogFragment) {
            ((BaseDialogFragment) unopenedServiceFragment).dismissAllowingStateLoss();
        }
    }

    /**
     * 获取Activity的全局fragment管理器
     */
    private FragmentManager getFragmentManager() {
        // All dialog lookups use the FragmentManager of the Activity passed to the constructor.
        return getActivity().getFragmentManager();
    }

    /**
     * Rebuilds the handler and rewires its callback only when the reference is empty; otherwise it
     * returns the handler created in the constructor.
     */
    private LoginHandler getHandler() {
        if (loginHandler.get() == null) {
            LoginHandler handler = new LoginHandler();
            handler.setOnCallback(this);
            loginHandler.set(handler);
        }
        return loginHandler.get();
    }

    /**
     * 获取小号列表
     * @param token 用户token
     */
    private void getSecondaryAccountList(final String token) {
        // Takes the token as an argument rather than reading it, so the switcher dialog can pass
        // in the token it has just obtained.
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        loadingDialog.show();
        ClientRequest.with()
            .post(HostConstants.getSubList, params, new Callback.PrepareCallback<String, ResultBody<Pair<List<SecondaryAccount>, Integer>>>() {
                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    // Unlike addSecondaryAccount, a failure here also closes every login dialog,
                    // because there is no list to fall back to.
                    UserApiDispatcher.with().notifyLoginFailure("登录失败");
                    loadingDialog.dismiss();
                    dismissAllDialog();
                }

                @Override
                public void onError(Throwable throwable, boolean isOnCallback) {
                    if (throwable instanceof HttpException) {
                        String message = throwable.getMessage();
                        UserApiDispatcher.with().notifyLoginFailure(message);
                    } else {
                        UserApiDispatcher.with().notifyLoginFailure("登录失败");
                    }
                    loadingDialog.dismiss();
                    dismissAllDialog();
                }

                @Override
                public void onFinished() {

                }

                @Override
                public void onSuccess(ResultBody<Pair<List<SecondaryAccount>, Integer>> bodyResult) {
                    loadingDialog.dismiss();
                    // Selection order on success: a uid cached under "secondary_account_uid" wins;
                    // then the list's default account; otherwise the list dialog is shown. Any
                    // code other than success or token-exceeded creates a new secondary account
                    // with a generated nickname, and that success comes back here.
                    if (bodyResult.getCode() == ResultBody.SUCCESS) {
                        //请求成功
                        /**
                         * 检测是否有本地保存的小号uid
                         */
                        List<SecondaryAccount> secondaryAccountList = bodyResult.getData().first;
                        // The cached uid is not checked against the returned list; it is sent to
                        // the server as is.
                        String localUid = PreferencesHelper.getDefault().getString("secondary_account_uid");
                        if (TextHelper.isNotEmpty(localUid)) {
                            // loginSecondaryAccount removes this cached uid as soon as any
                            // response arrives, so a cached uid is used for at most one login
                            // attempt.
                            loginSecondaryAccount(localUid);
                        } else {
                            //获取默认的小号
                            SecondaryAccount defaultSecondaryAccount = SecondaryAccount.getDefaultAccount(secondaryAccountList);
                            // A null default means the list has no account chosen for automatic
                            // login, so the user must pick one.
                            if (defaultSecondaryAccount != null) {
                                loginSecondaryAccount(defaultSecondaryAccount.getUid());
                            } else {
                                // The second value of the pair is first_user_play; the list dialog
                                // shows its tips when it is 0.
                                int firstUserPlay = bodyResult.getData().second;
                                showSecondaryAccountDialog(secondaryAccountList, firstUserPlay);
                            }
                        }
                    } else if (bodyResult.getCode() == ResultBody.TOKEN_EXCEED) {
                        // Same token-exceeded handling as in addSecondaryAccount: an alert, then
                        // every login dialog is closed.
                        TokenExceedAlertDialog.show(getActivity());
                        dismissAllDialog();
                    } else {
                        //创建小号
                        addSecondaryAccount("");
                    }
                }

                @Override
                public ResultBody<Pair<List<SecondaryAccount>, Integer>> prepare(String rawResult) throws Throwable {
                    // SecondaryAccount.format yields both the account list and the first_user_play
                    // value that the list dialog needs.
                    return SecondaryAccount.format(rawResult);
                }
            });
    }

    /**
     * 登录小号
     * @param uid 小号uid
     */
    private void loginSecondaryAccount(final String uid) {
        // The main account token is read here, not passed in; the server gets both it and the
        // chosen uid.
        final String token = AccountManager.with().getToken();
        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("token", token);
        // Shown again even if a previous request just dismissed it; every callback below dismisses
        // it.
        loadingDialog.show();
        ClientRequest.with()
            .post(HostConstants.userPlayLogin, params, new Callback.PrepareCallback<String, ResultBody<SecondaryAccountLoginResult>>() {
                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    // A cancelled login is logged, reported as a failure and closes every login
                    // dialog.
                    LogHelper.e("取消小号登录：" + cex.getMessage());
                    UserApiDispatcher.with().notifyLoginFailure("登录失败");
                    loadingDialog.dismiss();
                    //登录小号时，服务器无法登录小号，关闭掉之前的弹框
                    dismissAllDialog();
                }

                @Override
                public void onError(Throwable throwable, boolean isOnCallback) {
                    LogHelper.e("小号登录失败：" + throwable.getMessage());
                    if (throwable instanceof HttpException) {
                        String message = throwable.getMessage();
                        UserApiDispatcher.with().notifyLoginFailure(message);
                    } else {
                        UserApiDispatcher.with().notifyLoginFailure("登录失败");
                    }
                    loadingDialog.dismiss();
                    //登录小号时，服务器无法登录小号，关闭掉之前的弹框
                    dismissAllDialog();
                }

                @Override
                public void onFinished() {

                }

                @Override
                public void onSuccess(ResultBody<SecondaryAccountLoginResult> bodyResult) {
                    //注销本地的小号uid缓存
                    PreferencesHelper.getDefault().remove("secondary_account_uid");
                    // The cached uid removal just above runs before the code is checked, so it
                    // happens for failures and the unopened-service case as well.
                    loadingDialog.dismiss();
                    // On success the result is saved first, because obtainConfiguration and later
                    // role reports read account data from AccountManager.
                    if (bodyResult.getCode() == ResultBody.SUCCESS) {
                        //登录小号成功
                        SecondaryAccountLoginResult loginResult = bodyResult.getData();
                        AccountManager.with().saveSecondaryAccount(loginResult);
                        AuthResult authResult = AuthResult.buildRealNameAuthResult(loginResult);
                        // Login success is only reported once the configuration request succeeds;
                        // the loading dialog is not shown for that request.
                        obtainConfiguration(authResult);
                    } else if (bodyResult.getCode() == 2) {
                        //没有开服，弹出暂未开服提示弹框
                        String formatFirstTime = DateHelper.formatDate(bodyResult.getData().getFirstTime(), "yyyy.MM.dd HH:mm:ss");
                        // showUnopenedServiceDialog returns silently if the formatted time is
                        // empty, and then no failure is reported.
                        showUnopenedServiceDialog(getActivity(), formatFirstTime, bodyResult.getMsg());
                        // Returns early so the existing dialogs are not dismissed; the
                        // unopened-service dialog is shown on top of them.
                        return;
                    } else if (bodyResult.getCode() == ResultBody.TOKEN_EXCEED) {
                        // Token exceeded falls through to the shared dismissal below, as do
                        // success and other failures.
                        TokenExceedAlertDialog.show(getActivity());
                    } else {
                        //登录小号失败
                        UserApiDispatcher.with().notifyLoginFailure(bodyResult.getMsg());
                    }
                    //关闭掉之前的弹框
                    dismissAllDialog();
                }

                @Override
                public ResultBody<SecondaryAccountLoginResult> prepare(String rawResult) throws Throwable {
                    // SecondaryAccountLoginResult.format parses the body, including the first-open
                    // time used in the code 2 branch.
                    return SecondaryAccountLoginResult.format(rawResult);
                }
            });
    }

    /**
     * 通知服务器
     */
    private void notifyService(String uri, Map<String, String> params, final boolean isLogoutTime) {
        // Fire-and-forget: neither the caller nor UserApiDispatcher is told the outcome; every
        // callback only writes a log line.
        ClientRequest.with()
            .post(uri, params, new Callback.PrepareCallback<String, ResultBody<String>>() {
                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    LogHelper.e(cex.getMessage());
                }

                @Override
                public void onError(Throwable throwable, boolean isOnCallback) {
                    LogHelper.e(throwable.getMessage());
                }

                @Override
                public void onFinished() {

                }

                @Override
                public void onSuccess(ResultBody<String> bodyResult) {
                    String logMessage;
                    // isLogoutTime picks which of the two log prefixes is used.
                    if (bodyResult.getCode() == ResultBody.SUCCESS) {
                        //通知成功
                        logMessage = isLogoutTime ? "请求下线成功：" : "退出登录成功：" + bodyResult.getMsg();
                    } else {
                        logMessage = isLogoutTime ? "请求下线失败：" : "退出登录失败：" + bodyResult.getMsg();
                    }
                    LogHelper.e(logMessage);
                }

                @Override
                public ResultBody<String> prepare(String rawResult) throws Throwable {
                    return ResultBody.format(rawResult);
                }
            });
    }

    /**
     * 获取配置
     * @param authResult 实名认证信息
     */
    private void obtainConfiguration(final AuthResult authResult) {
        // Runs without the loading dialog and without closing dialogs; loginSecondaryAccount has
        // already done both before calling it.
        HashMap<String, String> params = new HashMap<>();
        params.put("token", AccountManager.with().getToken());
        ClientRequest.with()
            .post(HostConstants.newRealname_find, params, new Callback.PrepareCallback<String, ResultBody<SdkConfiguration>>() {
                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    LogHelper.e("获取配置信息：" + cex.getMessage());
                    // A cancelled configuration request turns the whole login into a failure even
                    // though the secondary login succeeded.
                    UserApiDispatcher.with().notifyLoginFailure("登录失败!");
                }

                @Override
                public void onError(Throwable throwable, boolean isOnCallback) {
                    LogHelper.e("获取配置信息：" + throwable.getMessage());
                    if (throwable instanceof HttpException) {
                        String message = throwable.getMessage();
                        UserApiDispatcher.with().notifyLoginFailure(message);
                    } else {
                        UserApiDispatcher.with().notifyLoginFailure("登录失败!");
                    }
                }

                @Override
                public void onFinished() {

                }

                @Override
                public void onSuccess(ResultBody<SdkConfiguration> bodyResult) {
                    if (bodyResult.getCode() == ResultBody.SUCCESS) {
                        //获取配置信息成功
                        SdkConfiguration configuration = bodyResult.getData();
                        // Five configuration values are written into the stored account under
                        // these keys, so later reads of the account see the real-name state.
                        AccountManager.with().modifyAccount(
                                new KeyValue("pi", configuration.getPi()),
                                new KeyValue("id_card", configuration.getIdCard()),
                                new KeyValue("real_name", configuration.getRealName()),
                                new KeyValue("is_report", configuration.getIsReport()),
                                new KeyValue("id_card_status", configuration.getIdCardStatus())
                        );
                        // The pi-report flag is set to true only when isReport is exactly 0; any
                        // other value stores false.
                        AccountManager.with().setPiReport(configuration.getIsReport() == 0);
                        // idCard and realName are copied into the AuthResult before notifying, so
                        // the login listener receives them.
                        authResult.setIdCard(configuration.getIdCard());
                        authResult.setRealName(configuration.getRealName());
                        // The success callback runs before the broadcast is sent.
                        UserApiDispatcher.with().notifyLoginSuccess(authResult);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("player_real_name_state", authResult);
                        bundle.putParcelable("console_sdk_configuration", configuration);
                        // The action name comes from Constant.getAction with this Activity and the
                        // suffix; the intent carries the AuthResult and the configuration as
                        // Parcelables under the two keys above.
                        String actionName = Constant.getAction(getActivity(), ".CheckRealNameAuthState");
                        Intent intent = new Intent(actionName);
                        intent.putExtras(bundle);
                        // A LocalBroadcastManager is used, so only receivers registered with that
                        // same manager get the intent.
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    } else {
                        // A non-success code logs and forwards the server message as the login
                        // failure.
                        LogHelper.e("获取配置信息：" + bodyResult.getMsg());
                        UserApiDispatcher.with().notifyLoginFailure(bodyResult.getMsg());
                    }
                }

                @Override
                public ResultBody<SdkConfiguration> prepare(String rawResult) throws Throwable {
                    return SdkConfiguration.format(rawResult);
                }
            });
    }

    /**
     * 移除Activity中的Fragment
     * @param tag fragment标签
     */
    private void removeDialogByTag(String tag) {
        // Only a visible fragment is removed; a hidden one with the same tag is left in place.
        Fragment fragment = getFragmentManager().findFragmentByTag(tag);
        if (fragment != null && fragment.isVisible()) {
            getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    /**
     * 点击添加小号显示弹框
     */
    private void showAddSecondaryAccountDialog() {
        // getActivity returns the constructor argument, so this guard only trips when the provider
        // was built with a null Activity.
        if (getActivity() == null) {
            LogHelper.d("显示添加小号弹框时，所在Activity销毁!");
            UserApiDispatcher.with().notifyLoginFailure("登录失败!");
            return;
        }
        try {
            LogHelper.d("弹出添加小号弹框");
            String tag = TAG_CREATE_SECONDARY_ACCOUNT;
            // Removing any visible dialog with the same tag first keeps at most one visible create
            // dialog.
            removeDialogByTag(tag);
            CreateSecondaryAccountDialog dialog = new CreateSecondaryAccountDialog();
            dialog.showDialog(getFragmentManager(), tag);
            dialog.setOnCallback(new Callback.Callable<String>() {
                @Override
                public void call(String inputName) {
                    LogHelper.d("添加小号弹框——>添加小号");
                    // The entered name may be empty; addSecondaryAccount then generates one.
                    addSecondaryAccount(inputName);
                }
            });
            dialog.setOnSwitchAccountCallback(new Runnable() {
                @Override
                public void run() {
                    LogHelper.d("添加小号弹框——>切换小号");
                    // The switch action reads the current main token and sends control back
                    // through the list fetch and its selection rules.
                    String token = AccountManager.with().getToken();
                    getSecondaryAccountList(token);
                }
            });
        } catch (Exception e) {
            // Any exception while building or showing the dialog becomes a login failure instead
            // of propagating to the caller.
            LogHelper.e("弹出添加小号弹框异常：" + e.getMessage());
            UserApiDispatcher.with().notifyLoginFailure("登录失败!");
        }
    }

    /**
     * 显示切换登录方式弹框
     */
    private void showAuthSwitcherDialog() {
        if (getActivity() == null) {
            LogHelper.e("显示登录弹框时，所在Activity销毁!");
            UserApiDispatcher.with().notifyLoginFailure("登录失败!");
            return;
        }
        try {
            LogHelper.d("弹出登录弹框");
            String tag = TAG_AUTH_SWITCHER;
            // Removing any visible dialog with the same tag first keeps at most one visible
            // switcher.
            removeDialogByTag(tag);
            AuthSwitcherDialog dialog = new AuthSwitcherDialog();
            dialog.showDialog(getFragmentManager(), tag);
            // Once the switcher has a token, control rejoins the shared path in
            // getSecondaryAccountList.
            dialog.setOnStartGetSecondaryAccountListCallback(new OnConsumer<String>() {
                @Override
                public void accept(String token) {
                    getSecondaryAccountList(token);
                }
            });
            // Failures inside the switcher are forwarded unchanged to the registered login
            // callbacks.
            dialog.setOnAuthFailureCallback(new OnConsumer<String>() {
                @Override
                public void accept(String message) {
                    UserApiDispatcher.with().notifyLoginFailure(message);
                }
            });
        } catch (Exception e) {
            LogHelper.e("弹出登录弹框异常：" + e.getMessage());
            UserApiDispatcher.with().notifyLoginFailure("登录失败!");
        }
    }

    /**
     * 显示自动登录弹框
     */
    private void showAutoLoginDialog() {
        // Same null-Activity guard as the other dialog methods: a failure is reported instead of
        // showing anything.
        if (getActivity() == null) {
            LogHelper.d("显示自动登录弹框时，所在Activity销毁!");
            UserApiDispatcher.with().notifyLoginFailure("登录失败!");
            return;
        }
        try {
            LogHelper.d("弹出自动登录弹框");
            String tag = TAG_AUTO_LOGIN;
            removeDialogByTag(tag);
            AutoLoginDialog dialog = new AutoLoginDialog();
            dialog.showDialog(getFragmentManager(), tag);
            // The delayed message goes to the main-looper handler; after 3000 ms, accept runs and
            // starts the list fetch with the stored token.
            dialog.setOnStartAutoLoginCallback(new Runnable() {
                @Override
                public void run() {
                    LogHelper.d("开始自动登录...");
                    //3秒后自动登录
                    getHandler().sendEmptyMessageDelayed(ACTION_AUTO_LOGIN_ACCOUNT, 3000);

                }
            });
            // Both account records are cleared and the pending auto-login message is removed
            // before the switcher opens; otherwise accept would still fire, find an empty token
            // and report a failure.
            dialog.setOnSwitcherAccountCallback(new Runnable() {
                @Override
                public void run() {
                    //1.清空登录的用户信息
                    AccountManager.with().clearAccount();
                    //清除登录小号信息
                    AccountManager.with().clearSecondaryAccount();

                    //2.移除自动登录消息
                    getHandler().removeMessages(ACTION_AUTO_LOGIN_ACCOUNT);
                    LogHelper.d("暂停自动登录，切换账号");
                    showAuthSwitcherDialog();
                }
            });
        } catch (Exception e) {
            LogHelper.e("弹出自动登录弹框异常：" + e.getMessage());
            UserApiDispatcher.with().notifyLoginFailure("登录失败!");
        }
    }

    /**
     * 显示小号列表弹框
     * @param data     小号列表
     */
    private void showSecondaryAccountDialog(List<SecondaryAccount> data, int firstUserPlay) {
        // Same null-Activity guard as the other dialog methods: a failure is reported instead of
        // showing anything.
        if (getActivity() == null) {
            LogHelper.d("显示小号列表弹框时，所在Activity销毁!");
            UserApiDispatcher.with().notifyLoginFailure("登录失败!");
            return;
        }
        try {
            LogHelper.d("弹出小号列表弹框");
            //关闭之前已打开的弹框
            dismissAllDialog();
            // dismissAllDialog runs just above, rather than a single-tag removal, so the switcher,
            // auto-login and create dialogs also close before the list appears.
            Bundle bundle = SecondaryAccountListDialog.toBundle(data, firstUserPlay);
            SecondaryAccountListDialog dialog = new SecondaryAccountListDialog();
            dialog.showDialog(getFragmentManager(), TAG_SECONDARY_ACCOUNT, bundle);
            // The list dialog's three actions map back into this class: create opens the create
            // dialog, picking an account logs it in, and switch reopens the switcher.
            dialog.setCallback(new OnSecondaryAccountListCallback() {
                @Override
                public void onAddSecondaryAccount() {
                    LogHelper.d("小号列表——>添加账号");
                    showAddSecondaryAccountDialog();
                }

                @Override
                public void onLoginSecondaryAccount(String uid) {
                    LogHelper.d("小号列表——>登录小号");
                    // The uid picked by the user goes through the same login request as a cached
                    // or default uid.
                    loginSecondaryAccount(uid);
                }

                @Override
                public void onSwitcherAccount() {
                    LogHelper.d("小号列表——>切换账号");
                    showAuthSwitcherDialog();
                }
            });
        } catch (Exception e) {
            LogHelper.e("弹出小号列表弹框异常：" + e.getMessage());
            UserApiDispatcher.with().notifyLoginFailure("登录失败!");
        }
    }

    /**
     * 显示暂未开服弹框，点击退出游戏结束sdk
     * @param firstTime 开服时间
     * @param remind    服务器提醒
     */
    private void showUnopenedServiceDialog(final Activity activity, String firstTime, String remind) {
        // A null Activity or an empty time string returns without showing anything and without
        // reporting a failure.
        if (activity == null || TextHelper.isEmpty(firstTime)) return;
        try {
            LogHelper.d("弹出暂未开服弹框");
            String tag = TAG_UNOPENED_SERVICE;
            removeDialogByTag(tag);
            Bundle bundle = UnopenedServiceDialog.toBundle(firstTime, remind);
            UnopenedServiceDialog dialog = new UnopenedServiceDialog();
            // The passed Activity's FragmentManager is used here, while removeDialogByTag uses the
            // provider's own; the only caller passes getActivity(), so both match.
            dialog.showDialog(activity.getFragmentManager(), tag, bundle);
            dialog.setOnExitGameCallbacks(new XTApiCallbacks.OnExitGameCallbacks() {
                @Override
                public void onCallback() {
                    // The exit button hands the Activity to the dispatcher's exit-game handling.
                    UserApiDispatcher.with().setExitGameCallbackEvent(activity);
                }
            });
        } catch (Exception e) {
            // Exceptions are only logged at debug level; the login is neither failed nor
            // continued.
            LogHelper.d("暂未开服弹出异常：" + e.getMessage());
        }
    }

    @Override
    public void accept(Message message) {
        // Runs on the main thread via LoginHandler; only the auto-login code is acted on.
        if (message.what == ACTION_AUTO_LOGIN_ACCOUNT) {
            String token = AccountManager.with().getToken();
            // The token is read when the message fires, not when it was posted, so clearing the
            // account in between leads to the failure branch.
            if (TextHelper.isNotEmpty(token)) {
                //自动登录，拉取小号列表
                getSecondaryAccountList(token);
            } else {
                LogHelper.d("自动登录时，token为空...");
                UserApiDispatcher.with().notifyLoginFailure("登录失败");
                dismissAllDialog();
            }
        }
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * 是否在切换账号之后自动登录
     */
    @Override
    public boolean isAfterSwitchAccountAutoLogin() {
        // Reflects the last value passed to setAfterSwitchAccountAutoLogin, or true if it was
        // never called.
        return this.isAfterSwitchAccountAutoLogin.get();
    }

    @Override
    public void login(XTApiCallbacks.OnAuthCallbacks callbacks) {
        // The callback is registered first so every later success or failure notification reaches
        // it.
        UserApiDispatcher.with().addOnLoginCallback(callbacks);
        // All three checks must pass to skip the prompt: permissions granted, the agreement flag
        // stored as true, and the stored version string equal to "2.1.2". A missing version
        // defaults to "2.1.2" and passes, while any other stored value forces the prompt.
        boolean granted = PermissionHelper.hasPermissions(getActivity(), PermissionsPromptDialog.PERMISSION);
        boolean isAgreePermissionsPrompt = PreferencesHelper.getDefault().getBoolean("show_permissions_dialog");
        String lastAgreeVersion = PreferencesHelper.getDefault().getString("sdk_last_cache_version", "2.1.2");
        LogHelper.d("检测权限与协议协议是否授权:" + granted);
        if (granted && isAgreePermissionsPrompt && lastAgreeVersion.equals("2.1.2")) {
            //已经全部授权，弹出登录弹框
            PreferencesHelper.getDefault().put("sdk_last_cache_version", "2.1.2");
            LogHelper.d("已授权，弹出登录弹框");
            showAuthDialog();
        } else {
            LogHelper.d("弹出权限与协议协议弹框");
            PermissionsPromptDialog promptDialog = new PermissionsPromptDialog();
            // The prompt is shown on the provider's Activity; the login dialogs only open from its
            // confirm listener.
            promptDialog.showDialog(getFragmentManager());
            // Confirming stores both the version string and the agreement flag, so the next login
            // skips the prompt as long as permissions are still granted.
            promptDialog.setOnConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //同意协议，弹出登录弹框
                    PreferencesHelper.getDefault().put("sdk_last_cache_version", "2.1.2");
                    PreferencesHelper.getDefault().put("show_permissions_dialog", true);
                    LogHelper.d("授权完成，弹出登录弹框");
                    showAuthDialog();
                }
            });
            // Declining only notifies the dispatcher; no login dialog is shown and no login
            // failure is sent.
            promptDialog.setOnCancelListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //不同意协议，无法进入sdk
                    UserApiDispatcher.with().notifyDeclinePrivacyAgreement();
                }
            });
        }
    }

    /**
     * 用户下线，退出登录
     *
     * @param token 用户token
     */
    @Override
    public void logout(final String token) {
        // An empty or null token sends nothing and schedules nothing.
        if (TextHelper.isEmpty(token)) return;
        // After a 500 ms delay via TaskControllerImpl, both requests share one params map; the
        // login-time request is posted before the logout request, and each outcome is only logged.
        TaskControllerImpl.with().postDelayed(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("token", token);
                //通知服务器
                //1.请求下线
                notifyService(HostConstants.getUserLogintimeSum, params, true);
                //2.退出登录
                notifyService(HostConstants.logout, params, false);
            }
        }, 500);
    }

    /**
     * 上报角色信息
     *
     * @param roleBody  角色详细信息
     */
    @Override
    public void setUserPlayerCharacters(RoleBody roleBody, final XTApiCallbacks.OnUserPlayerCharactersCallbacks callbacks) {
        // Needs the stored main account and the secondary login result, both with non-empty
        // tokens; otherwise it returns without calling either callback.
        final Account account = AccountManager.with().getAccount();
        final SecondaryAccountLoginResult loginResult = AccountManager.with().getSecondaryAccount();
        if (account == null || loginResult == null || !TextHelper.isNotEmpty(account.getToken()) || !TextHelper.isNotEmpty(loginResult.getUserPlayToken())) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("token", account.getToken());
        // The main account token is sent together with the secondary account uid; the secondary
        // account's own token is only checked for presence, not sent.
        params.put("uid", loginResult.getUid());
        // Role fields are copied into the request exactly as RoleBody returns them, with no
        // checks.
        params.put("serverid", roleBody.getServerId());
        params.put("servername", roleBody.getServerName());
        params.put("roleid", roleBody.getRoleId());
        params.put("rolename", roleBody.getRoleName());
        params.put("rolelevel", roleBody.getRoleLevel());
        params.put("roleviplevel", roleBody.getRoleVipLevel());
        params.put("rolegold", roleBody.getRoleGold());
        params.put("rolediamond", roleBody.getRoleDiamond());
        params.put("roleprofession", roleBody.getRoleProfession());
        params.put("reincarnationlevel", roleBody.getReincarnationLevel());
        params.put("combat", roleBody.getCombat());
        params.put("extend", roleBody.getExtend());
        ClientRequest.with()
            .post(HostConstants.setUserPlayInfo, params, new Callback.PrepareCallback<String, ResultBody<String>>() {
                // The callbacks object may be null; every path checks it before use.
                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    //角色信息回传失败
                    if (callbacks != null) {
                        callbacks.onFailure("角色信息回传失败!");
                    }
                }

                @Override
                public void onError(Throwable throwable, boolean isOnCallback) {
                    //角色信息回传失败
                    if (throwable instanceof HttpException) {
                        // As elsewhere, only an HttpException message is forwarded; any other
                        // error gets the fixed text.
                        String message = throwable.getMessage();
                        if (callbacks != null) {
                            callbacks.onFailure(message);
                        }
                    } else {
                        if (callbacks != null) {
                            callbacks.onFailure("角色信息回传失败!");
                        }
                    }
                }

                @Override
                public void onFinished() {

                }

                @Override
                public void onSuccess(ResultBody<String> data) {
                    if (callbacks != null) {
                        // A non-success code sends the fixed failure text rather than the server
                        // message.
                        if (data.getCode() == ResultBody.SUCCESS) {
                            //角色信息回传成功
                            callbacks.onSuccess();
                        } else {
                            //角色信息回传失败
                            callbacks.onFailure("角色信息回传失败!");
                        }
                    }
                }

                @Override
                public ResultBody<String> prepare(String rawResult) throws Throwable {
                    return ResultBody.format(rawResult);
                }
            });
    }

    /**
     * 调用登录弹框
     */
    @Override
    public void showAuthDialog() {
        // Auto-login requires a saved account with a non-empty token and the per-account
        // preference keyed by the account id as a string; for example, id 42 reads key "42".
        Account account = AccountManager.with().getAccount();
        boolean hasSavedAccount = account != null && TextHelper.isNotEmpty(account.getToken());
        // The preference defaults to true, so an account that never stored one takes the
        // auto-login path.
        boolean isAutoLogin = account != null && PreferencesHelper.getDefault().getBoolean(String.valueOf(account.getId()), true);
        if (isAutoLogin && hasSavedAccount) {
            //自动登录弹框
            showAutoLoginDialog();
        } else {
            // With no saved account, or auto-login turned off for it, the user chooses a login
            // method in the switcher.
            showAuthSwitcherDialog();
        }
    }

    @Override
    public void onDestroy() {
        // Closes the dialogs and removes any pending auto-login message from the main-looper
        // handler.
        getHandler().removeMessages(ACTION_AUTO_LOGIN_ACCOUNT);
        dismissAllDialog();
    }

    @Override
    public void setAfterSwitchAccountAutoLogin(boolean state) {
        // Only stores the flag; the login flow in this class never reads it.
        this.isAfterSwitchAccountAutoLogin.set(state);
    }

    /**
     * Static nested handler bound to the main looper, so its messages and the dialog work they
     * start run on the UI thread; it reaches the provider only through the callback set by
     * setOnCallback.
     */
    public static class LoginHandler extends Handler {
        private OnConsumer<Message> onCallback;

        public LoginHandler() {
            super(Looper.getMainLooper());
            removeMessages(ACTION_AUTO_LOGIN_ACCOUNT);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // With no callback set, messages are delivered and then dropped.
            if (this.onCallback != null) {
                onCallback.accept(msg);
            }
        }

        public void setOnCallback(OnConsumer<Message> onCallback) {
            this.onCallback = onCallback;
        }
    }
}
