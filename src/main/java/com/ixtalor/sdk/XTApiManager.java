/*
 * Singleton entry point a game calls to initialise the SDK, show the privacy prompt, log in and
 * out, buy items, run the real-name and anti-addiction flows and quit. register checks its
 * arguments, keeps the activity and saves the option through OptionManager; only the save's
 * success callback builds the float window, the sensor helper, the user, notice, report,
 * anti-addiction and real-name providers, and registers the broadcast receiver, so until then most
 * public methods log and return. Results come back two ways: providers call this object's own
 * callback methods, and local broadcasts arrive in BroadcastEventReceiver, and both pass them on
 * to the game's registered callbacks. Destroying the registered activity runs release, which
 * unregisters the receiver, tears down providers and logs out.
 */
package com.ixtalor.sdk;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.ixtalor.core.content.LocalBroadcastManager;
import com.ixtalor.core.permissions.PermissionHelper;
import com.ixtalor.core.provider.ApplicationWrapper;
import com.ixtalor.core.util.ActivityOrientation;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.PreferencesHelper;
import com.ixtalor.core.util.SensorHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.window.FloatWindow;
import com.ixtalor.core.window.IFloatWindowProvider;
import com.ixtalor.sdk.addiction.AntiAddictionProvider;
import com.ixtalor.sdk.addiction.IAntiAddictionProvider;
import com.ixtalor.sdk.addiction.OnAntiAddictionResultCallback;
import com.ixtalor.sdk.data.AuthResult;
import com.ixtalor.sdk.data.Option;
import com.ixtalor.sdk.data.OrderBody;
import com.ixtalor.sdk.data.ResultCode;
import com.ixtalor.sdk.data.RoleBody;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.Constant;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.db.OptionManager;
import com.ixtalor.sdk.data.model.SdkConfiguration;
import com.ixtalor.sdk.data.model.SecondaryAccountLoginResult;
import com.ixtalor.sdk.lifecycle.XTApiLifecycle;
import com.ixtalor.sdk.realname.IRealNameAuthProvider;
import com.ixtalor.sdk.realname.OnRealNameAuthResultCallback;
import com.ixtalor.sdk.realname.RealNameAuthProvider;
import com.ixtalor.sdk.report.IReportTaskProvider;
import com.ixtalor.sdk.report.ReportTaskProvider;
import com.ixtalor.sdk.report.ReportTaskService;
import com.ixtalor.sdk.ui.agreement.PermissionsPromptDialog;
import com.ixtalor.sdk.ui.auth.IUserApiProvider;
import com.ixtalor.sdk.ui.auth.UserApiDispatcher;
import com.ixtalor.sdk.ui.auth.UserApiProvider;
import com.ixtalor.sdk.ui.common.FloatingView;
import com.ixtalor.sdk.ui.common.INoticeApiProvider;
import com.ixtalor.sdk.ui.common.MsgAlertDialog;
import com.ixtalor.sdk.ui.common.NoticeApiProvider;
import com.ixtalor.sdk.ui.goods.GamePropsBuyActivity;
import com.ixtalor.sdk.ui.menu.MenuFragment;
import com.ixtalor.sdk.ui.picture.IPictureSelectorProvider;
import com.ixtalor.sdk.ui.picture.PictureSelectorProvider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;

/**
 * <p>
 * des: SDK核心管理类 <br/>
 */
public class XTApiManager implements IXTApiManager, SensorHelper.OnSensorEventListener, OnAntiAddictionResultCallback, OnRealNameAuthResultCallback {

    /**
     * Single lazily created instance; volatile so that the double-checked locking in with() hands
     * other threads a fully constructed object.
     */
    private static volatile IXTApiManager manager;

    /**
     * Activity from the latest register call that passed its null checks; dialogs, fragment
     * transactions, the menu and the purchase screen all use it through getActivity. release does
     * not clear it.
     */
    private final AtomicReference<Activity> activityReference = new AtomicReference<>();

    /**
     * True only after the option-save success callback has built the providers, and set back to
     * false in release; release checks it to skip provider teardown when initialisation never
     * finished.
     */
    private boolean isRegisterCompleted;
    /**
     * Static copy of the option's debug flag, readable through the static isDebug() without going
     * through the singleton.
     */
    private static boolean isDebug;

    /**
     * One receiver instance kept for the object's lifetime, so release unregisters the very object
     * registerEventReceiver registered.
     */
    private final BroadcastEventReceiver broadcastEventReceiver = new BroadcastEventReceiver();
    /**
     * Orientation is only stored and returned here for the game; nothing in this class reacts to
     * it.
     */
    private final AtomicReference<ActivityOrientation> screenOrientation = new AtomicReference<>();

    /**
     * Built eagerly, unlike the other providers, so showPicture and onActivityResult do not depend
     * on the option save succeeding.
     */
    private final IPictureSelectorProvider iPictureSelectorProvider = new PictureSelectorProvider();

    /**
     * This and the provider fields below stay null until the option-save success callback assigns
     * them; every use is guarded by a null check or by the isRegisterCompleted flag.
     */
    private SensorHelper sensorHelper;

    private IFloatWindowProvider iFloatWindowProvider;

    private IUserApiProvider iUserApiProvider;

    private INoticeApiProvider iNoticeApiProvider;

    private IReportTaskProvider iReportTaskProvider;

    private IAntiAddictionProvider iAntiAddictionProvider;

    private IRealNameAuthProvider iRealNameAuthProvider;

    /**
     * 游戏退出回调
     */
    private final CopyOnWriteArraySet<XTApiCallbacks.OnExitGameCallbacks> onExitGameCallbacks = new CopyOnWriteArraySet<>();
    /**
     * 防沉迷回调
     */
    private final CopyOnWriteArraySet<XTApiCallbacks.OnAntiAddictionCallbacks> onAntiAddictionCallbacks = new CopyOnWriteArraySet<>();
    /**
     * 实名认证回调
     */
    private final CopyOnWriteArraySet<XTApiCallbacks.OnRealNameAuthCallbacks> onRealNameAuthCallbacks = new CopyOnWriteArraySet<>();
    /**
     * 游戏内充值回调事件
     */
    private final CopyOnWriteArraySet<XTApiCallbacks.OnRechargeResultCallbacks> onRechargeResultCallbacks = new CopyOnWriteArraySet<>();

    /**
     * Double-checked locking: the unsynchronised first read skips the lock once the instance
     * exists, and the second read inside the lock stops two threads from each creating one.
     */
    public static IXTApiManager with() {
        if (manager == null) {
            synchronized (XTApiManager.class) {
                if (manager == null) {
                    manager = new XTApiManager();
                }
            }
        }
        return manager;
    }

    @Override
    public String getVersion() {
        // The same literal is the expected value of the cached version in
        // showPrivacyAgreementDialog, so changing it here alone does not reset that prompt.
        return "2.1.2";
    }


    @Override
    public void register(Activity activity, String assetFileName) {
        this.register(activity, assetFileName, null);
    }

    @Override
    public void register(Activity activity, String assetFileName, XTApiCallbacks.OnInitCallbacks callbacks) {
        // Whatever Option.getOption returns for the asset name, null included, is checked by the
        // four-argument overload, which reports null through onInitFailure.
        Option option = Option.getOption(assetFileName);
        this.register(activity, option, callbacks);
    }

    @Override
    public void register(Activity activity, Option option) {
        this.register(activity, option, null);
    }

    @Override
    public void register(Activity activity, Option option, XTApiCallbacks.OnInitCallbacks callbacks) {
        // Each bad-argument case logs, calls onInitFailure when callbacks were given and returns
        // before any state is touched, so a failed call leaves an earlier registration intact.
        if (activity == null) {
            LogHelper.d("请检查SDK初始化参数activity == null");
            if (callbacks != null) callbacks.onInitFailure("请检查SDK初始化参数activity == null");
            return;
        }
        if (option == null) {
            LogHelper.d("请检查SDK初始化参数option == null");
            if (callbacks != null) callbacks.onInitFailure("请检查SDK初始化参数option == null");
            return;
        }
        // The activity is stored and handed to ApplicationWrapper before the asynchronous option
        // save, so getActivity already works while initialisation is still running.
        activityReference.set(activity);
        ApplicationWrapper.register(activity);
        initSdkOptions(activity, option, callbacks);
        // The lifecycle hook is bound even if the option save later fails, so destroying the
        // activity always reaches release, which then stops after unregistering the receiver.
        XTApiLifecycle.bind(activity).setOnCallback(new XTApiLifecycle.OnLifecycleCallbacks() {
            @Override
            protected void onDestroy(Activity activity) {
                XTApiManager.this.release();
            }
        });
    }

    public Activity getActivity() {
        return activityReference.get();
    }

    private void initSdkOptions(final Activity activity, Option option, final XTApiCallbacks.OnInitCallbacks callbacks) {
        // Debug flag taken from the raw option before the save, whatever the save's outcome.
        isDebug = option.isDebug();
        Log.d("XTSDK-v2.1.2", "========== " + "开始初始化SDK" + " ===========");
        // The option goes through checkOptionParams before saving; onFailure only forwards the
        // message, leaving every provider null and isRegisterCompleted false.
        OptionManager.with().save(Option.checkOptionParams(option), new Option.OnOptionSaveCallback() {
            @Override
            public void onSuccess(Option option) {
                // Set before anything else in the callback, so a release triggered while these
                // steps run still tears down what already exists.
                isRegisterCompleted = true;
                Log.d("XTSDK-v2.1.2", "========== " + "SDK初始化完成" + " ==========");
                String ipAddress = option.getIpAddress();
                Log.d("XTSDK-v2.1.2", "ip address：" + ipAddress);

                // The host from the saved option is configured here, before the update request and
                // the providers that follow are set up.
                HostConstants.initUrl(ipAddress);

                ClientRequest.with().getUpdateResult(activity);
                // The float window content is a FloatingView whose click opens the menu;
                // onSensorEvent and showFloatWindow toggle its visibility later.
                iFloatWindowProvider = createFloatWindow(activity).create();
                sensorHelper = new SensorHelper(activity);
                // This object listens for sensor events, so each one reaches onSensorEvent and
                // toggles the float window.
                sensorHelper.setOnSensorEventListener(XTApiManager.this);

                iUserApiProvider = new UserApiProvider(activity);
                iNoticeApiProvider = new NoticeApiProvider();
                iReportTaskProvider = new ReportTaskProvider(activity);
                iAntiAddictionProvider = new AntiAddictionProvider(activity);
                // Anti-addiction results come back to onlineTimeState here, which passes them to
                // the game's callbacks.
                iAntiAddictionProvider.setOnAntiAddictionCallback(XTApiManager.this);
                iRealNameAuthProvider = new RealNameAuthProvider();
                // Real-name results come back to onRealNameAuthCompleted and onRealNameAuthCancel
                // here.
                iRealNameAuthProvider.setOnRealNameAuthResultCallback(XTApiManager.this);
                // The receiver is registered only after every provider exists, so broadcast
                // handlers never run before initialisation ends; onInitSuccess comes last.
                registerEventReceiver(activity);
                if (callbacks != null) callbacks.onInitSuccess();
            }

            @Override
            public void onFailure(String msg) {
                if (callbacks != null) callbacks.onInitFailure(msg);
            }
        });
    }

    /**
     * Every action is built by Constant.getAction from the activity plus a suffix, and onReceive
     * compares against strings built the same way, so a suffix changed here must change there too.
     */
    private void registerEventReceiver(Activity activity) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constant.getAction(activity, ".CheckRealNameAuthState"));
        intentFilter.addAction(Constant.getAction(activity, ".RealNameAuthentication"));
        intentFilter.addAction(Constant.getAction(activity, ".AntiAddictionTask"));
        intentFilter.addAction(Constant.getAction(activity, ".GameRechargeResult"));
        intentFilter.addAction(Constant.getAction(activity, ".ExitGameCallback"));
        intentFilter.addAction(Constant.getAction(activity, ".AuthLogoutEvent"));
        LocalBroadcastManager.getInstance(activity).registerReceiver(broadcastEventReceiver, intentFilter);
    }

    /**
     * Needs the stored activity to reach LocalBroadcastManager; without one nothing is released.
     * The receiver is unregistered first, then provider teardown runs only if initialisation
     * finished, ending with hiding the menu and a full logout.
     */
    private void release() {
        if (getActivity() == null) {
            LogHelper.d("clearEvent函数所需上下文为空!");
            return;
        }
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastEventReceiver);
        if (!isRegisterCompleted) return;
        if (iAntiAddictionProvider != null) iAntiAddictionProvider.onDestroy();
        if (iUserApiProvider != null) iUserApiProvider.onDestroy();
        if (sensorHelper != null) sensorHelper.onDestroy();
        // Cleared before logout so a second release finds the flag false and skips provider
        // teardown.
        this.isRegisterCompleted = false;
        this.showMenu(false);
        // logout sends the offline report and clears the stored account using providers whose
        // onDestroy has already run above.
        this.logout();
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (activity == null) {
            LogHelper.d("onActivityResult函数所需上下文为空!");
            return;
        }
        iPictureSelectorProvider.setOnActivityResult(getActivity(), requestCode, resultCode, data);
    }


    public static boolean isDebug() {
        return isDebug;
    }


    /**
     * Window anchored at the top-start corner with side pattern RESULT_HORIZONTAL and two alpha
     * values, built around the floating view below.
     */
    private IFloatWindowProvider createFloatWindow(final Context context) {
        return new FloatWindow.Builder(context)
                .setContentView(createFloatWindowView(context))
                .setSidePattern(FloatWindow.RESULT_HORIZONTAL)
                .setGravity(Gravity.START | Gravity.TOP)
                .setAlpha(1.0f, 0.5f)
                .build();
    }

    /**
     * A click on the floating button goes to showMenu(true), which shows the login dialog instead
     * of the menu when no auth token is held.
     */
    private FloatingView createFloatWindowView(final Context context) {
        FloatingView content = new FloatingView(context);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XTApiManager.this.showMenu(true);
            }
        });
        return content;
    }

    @Override
    public void showFloatWindow(boolean show) {
        // Before initialisation finishes there is no window, so the call only logs.
        if (iFloatWindowProvider == null) {
            LogHelper.d("SDK初始化未完成!");
            return;
        }
        iFloatWindowProvider.setVisible(show);
    }

    @Override
    public boolean isShowingFloatWindow() {
        // Reports false, not an error, while the window does not yet exist.
        if (iFloatWindowProvider == null) {
            LogHelper.d("SDK初始化未完成!");
            return false;
        }
        return iFloatWindowProvider.isShowing();
    }

    @Override
    public void onSensorEvent() {
        boolean isShowingFloatWindow = isShowingFloatWindow();
        boolean authToken = AccountManager.with().isAuthToken();
        this.showFloatWindow(authToken && !isShowingFloatWindow);
    }

    @Override
    public void showMenu(boolean show) {
        if (getActivity() == null) {
            LogHelper.d("showMenu函数所需上下文为空!");
            return;
        }
        // Showing the menu without an auth token opens the login dialog instead; if the user
        // provider is still null this check falls through and the menu is shown anyway.
        if (show && !AccountManager.with().isAuthToken()) {
            if (iUserApiProvider != null) {
                iUserApiProvider.showAuthDialog();
                return;
            }
        }
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        // The menu is found again by its tag, so showing and hiding always refer to the same
        // fragment slot.
        Fragment fragment = fragmentManager.findFragmentByTag("xian_tu_menu_content");
        try {
            if (show) {
                // A menu already visible is removed before a new one is shown under the same tag,
                // so at most one menu fragment is visible.
                if (fragment != null && fragment.isVisible()) {
                    fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
                }
                MenuFragment dialog = new MenuFragment();
                dialog.showDialog(fragmentManager, "xian_tu_menu_content");
            } else if (fragment != null && fragment.isVisible() && fragment instanceof MenuFragment) {
                ((MenuFragment) fragment).dismissAllowingStateLoss();

            }
        } catch (Exception e) {
            // Exceptions from the fragment transactions are caught and only logged, so a failed
            // show or dismiss never reaches the game.
            Log.e(getClass().getSimpleName(), (show ? "show" : "dismiss") + " menu failure!");
        }
    }

    @Override
    public ActivityOrientation getScreenOrientation() {
        return screenOrientation.get();
    }

    @Override
    public void setScreenOrientation(ActivityOrientation orientation) {
        screenOrientation.set(orientation);
    }


    @Override
    public void showPrivacyAgreementDialog(Activity activity, final XTApiCallbacks.OnAuthorizeCallbacks callbacks) {
        if (activity == null) {
            LogHelper.d("showPrivacyAgreementDialog需要的上下文为空!");
            return;
        }
        // onGranted fires at once only when the permissions are held, the agreement flag is stored
        // and the cached version equals the current one; the default for the cached version is the
        // current value, so a missing key counts as a match.
        boolean hasPermission = PermissionHelper.hasPermissions(activity, PermissionsPromptDialog.PERMISSION);
        boolean hasPrivacyAgreement = PreferencesHelper.getDefault().getBoolean("show_permissions_dialog");
        String version = PreferencesHelper.getDefault().getString("sdk_last_cache_version", "2.1.2");
        LogHelper.d("检测权限与协议协议是否授权:" + hasPermission);
        if (hasPermission && hasPrivacyAgreement && version.equals("2.1.2")) {
            // Rewrites the version already cached, keeping the key present for later checks.
            PreferencesHelper.getDefault().put("sdk_last_cache_version", "2.1.2");
            LogHelper.d("已授权，并同意隐私协议!");
            if (callbacks != null) callbacks.onGranted();
        } else {
            LogHelper.d("弹出权限与协议协议弹框");
            // Otherwise the prompt is shown; confirming stores the version and the agreement flag
            // and calls onGranted, while cancelling only calls onDenied, so the prompt appears
            // again next time.
            PermissionsPromptDialog dialog = new PermissionsPromptDialog();
            dialog.showDialog(activity.getFragmentManager());
            dialog.setOnConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PreferencesHelper.getDefault().put("sdk_last_cache_version", "2.1.2");
                    PreferencesHelper.getDefault().put("show_permissions_dialog", true);
                    LogHelper.d("授权完成，并同意隐私协议!");
                    if (callbacks != null) callbacks.onGranted();
                }
            });
            dialog.setOnCancelListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callbacks != null) callbacks.onDenied();
                }
            });
        }
    }


    @Override
    public void login(final XTApiCallbacks.OnAuthCallbacks callbacks) {
        if (iUserApiProvider == null) {
            LogHelper.d("SDK初始化未完成!");
            return;
        }
        iUserApiProvider.login(callbacks);
    }

    @Override
    public void logout() {
        if (iReportTaskProvider != null) iReportTaskProvider.send(ReportTaskService.PLAYER_OFFLINE);
        showMenu(false);
        showFloatWindow(false);

        // The token is read before clearAccount so the user provider still receives the old token
        // on the last line.
        String token = AccountManager.with().getToken();
        // Accounts are cleared and the anti-addiction task finished only when a token exists and
        // the anti-addiction provider has been built.
        if (TextHelper.isNotEmpty(token)) {
            if (iAntiAddictionProvider != null) {
                iAntiAddictionProvider.finishTask(getActivity());
                AccountManager.with().clearAccount();
                AccountManager.with().clearSecondaryAccount();
            }
        }

        UserApiDispatcher.with().setLogoutResultCallbackEvent(getActivity());
        if (iUserApiProvider != null) iUserApiProvider.logout(token);
    }

    @Override
    public void setOnLogoutCallback(XTApiCallbacks.OnLogoutCallbacks callbacks) {
        // Logout callbacks are kept by UserApiDispatcher, not here, and fire when the
        // AuthLogoutEvent broadcast reaches onReceive.
        UserApiDispatcher.with().addLogoutCallback(callbacks);
    }

    @Override
    public boolean isAfterSwitchAccountAutoLogin() {
        if (iUserApiProvider == null) {
            LogHelper.d("SDK初始化未完成!");
            return false;
        }
        return iUserApiProvider.isAfterSwitchAccountAutoLogin();
    }

    @Override
    public void setAfterSwitchAccountAutoLogin(boolean enabled) {
        if (iUserApiProvider == null) {
            LogHelper.d("SDK初始化未完成!");
            return;
        }
        iUserApiProvider.setAfterSwitchAccountAutoLogin(enabled);
    }

    @Override
    public void startAutoLogin() {
        // Opens the same login dialog that showMenu uses for a user without an auth token.
        if (iUserApiProvider == null) {
            LogHelper.d("SDK初始化未完成!");
            return;
        }
        iUserApiProvider.showAuthDialog();
    }

    @Override
    public void setUserPlayerCharacters(RoleBody body, XTApiCallbacks.OnUserPlayerCharactersCallbacks callbacks) {
        if (iUserApiProvider == null) {
            LogHelper.d("SDK初始化未完成!");
            return;
        }
        // Role data and its callbacks go to the user provider unchanged; before initialisation
        // nothing is sent.
        iUserApiProvider.setUserPlayerCharacters(body, callbacks);
    }


    @Override
    public void setOnAntiAddictionCallbacks(XTApiCallbacks.OnAntiAddictionCallbacks callbacks) {
        // A CopyOnWriteArraySet ignores a second add of the same callback, and dispatch loops
        // iterate a snapshot, so adding one during a callback does not disturb the running loop.
        onAntiAddictionCallbacks.add(callbacks);
    }


    @Override
    public void onlineTimeState(int state) {
        for (XTApiCallbacks.OnAntiAddictionCallbacks callbacks : onAntiAddictionCallbacks) {
            callbacks.onCallback(state);
        }
    }

    @Override
    public void showRealNameAlertDialog(Activity activity, boolean visitors, boolean onlineTimeOut, boolean timeOutType) {
        // Before initialisation the call does nothing, not even a log.
        if (iRealNameAuthProvider != null) {
            iRealNameAuthProvider.setVisitors(visitors).setOnlineTimeOut(onlineTimeOut).showRealNameAuthAlertDialog(activity);
        }
    }

    @Override
    public void setOnRealNameAuthCallbacks(XTApiCallbacks.OnRealNameAuthCallbacks callbacks) {
        onRealNameAuthCallbacks.add(callbacks);
    }

    /**
     * 通知游戏实名认证回调事件
     *
     * @param authResult AuthResult
     */
    public void notifyRealNameAuthResultChanged(AuthResult authResult) {
        // A null result is logged as an error and no game callback is called.
        if (authResult == null) {
            LogHelper.e("实名认证异常!");
            return;
        }
        for (XTApiCallbacks.OnRealNameAuthCallbacks callbacks : onRealNameAuthCallbacks) {
            callbacks.onCallback(authResult);
        }
    }

    /**
     * 当实名认证完成后收回调
     *
     * @param authState 认证状态
     * @param pi        pi
     * @param realName  名字
     * @param idCard    身份证号
     */
    @Override
    public void onRealNameAuthCompleted(int authState, String pi, String realName, String idCard) {
        // After a completed check the game is told, then the game is entered: online report,
        // anti-addiction task started with whether an id card was given, notices fetched and float
        // window shown.
        notifyRealNameAuthResultChanged(AuthResult.buildRealNameAuthResult(realName, idCard));
        if (iReportTaskProvider != null) iReportTaskProvider.send(ReportTaskService.PLAYER_ONLINE);
        if (iAntiAddictionProvider != null) {
            iAntiAddictionProvider.startTask(TextHelper.isNotEmpty(idCard));
        }
        if (iNoticeApiProvider != null) iNoticeApiProvider.getNoticeContent(getActivity());
        showFloatWindow(true);
    }

    @Override
    public void showAntiAddictionAlertDialog() {
        if (iAntiAddictionProvider != null) {
            String authIdCard = AccountManager.with().getIdCard();
            iAntiAddictionProvider.showAntiAddictionAlertDialog(getActivity(), !authIdCard.isEmpty(), true);
        }
    }

    /**
     * 实名认证入口取消回调
     *
     * @param type            是否选择游客
     * @param isVisitors      点击游客时的请求结果
     * @param isOnlineTimeOut 是否游客超过时长
     */
    @Override
    public void onRealNameAuthCancel(boolean type, boolean isVisitors, boolean isOnlineTimeOut) {
        // Four cases: type with online timeout shows the timeout dialog; type alone reports
        // NOT_PERFORMED and enters the game; isVisitors alone reports AUTH_FAILURE and still
        // enters the game; neither shows the timeout dialog with visitors off. For example
        // type=false, isVisitors=true takes the third case.
        if (type && isOnlineTimeOut) {
            if (iAntiAddictionProvider != null)
                iAntiAddictionProvider.setOnlineTimeOut(true).showNonRealNamePlayerTimeOutOnlineDialog(getActivity());
        } else if (type) {
            notifyRealNameAuthResultChanged(AuthResult.buildRealNameAuthResult(ResultCode.REAL_NAME_AUTH_NOT_PERFORMED));
            if (iAntiAddictionProvider != null) {
                String authIdCard = AccountManager.with().getIdCard();
                // The anti-addiction task gets whether the account stored in AccountManager has an
                // id card, not a value from this callback.
                iAntiAddictionProvider.startTask(TextHelper.isNotEmpty(authIdCard));
            }
            if (iReportTaskProvider != null) iReportTaskProvider.send(ReportTaskService.PLAYER_ONLINE);
            if (iNoticeApiProvider != null) iNoticeApiProvider.getNoticeContent(getActivity());
            showFloatWindow(true);
        } else if (isVisitors) {
            notifyRealNameAuthResultChanged(AuthResult.buildRealNameAuthResult(ResultCode.REAL_NAME_AUTH_AUTH_FAILURE));
            if (iAntiAddictionProvider != null) {
                String authIdCard = AccountManager.with().getIdCard();
                iAntiAddictionProvider.startTask(TextHelper.isNotEmpty(authIdCard));
            }
            if (iReportTaskProvider != null) iReportTaskProvider.send(ReportTaskService.PLAYER_ONLINE);
            if (iNoticeApiProvider != null) iNoticeApiProvider.getNoticeContent(getActivity());
            showFloatWindow(true);
        } else {
            if (iAntiAddictionProvider != null)
                iAntiAddictionProvider.setVisitors(false).showNonRealNamePlayerTimeOutOnlineDialog(getActivity());
        }
    }


    /**
     * 充值结果通知游戏
     *
     * @param body     OrderBody
     * @param callback OnRechargeResultCallbacks
     */
    @Override
    public void recharge(OrderBody body, XTApiCallbacks.OnRechargeResultCallbacks callback) {
        // Clearing first means only the callback of the latest recharge call receives the result
        // broadcast; the callback is kept even when the login check below fails.
        onRechargeResultCallbacks.clear();
        onRechargeResultCallbacks.add(callback);
        SecondaryAccountLoginResult account = AccountManager.with().getSecondaryAccount();
        // Purchasing needs an auth token and a secondary account with a non-empty play token;
        // otherwise only a toast is shown and no callback fires.
        if (!AccountManager.with().isAuthToken() || (account == null) || TextHelper.isEmpty(account.getUserPlayToken())) {
            ToastHelper.show("请先登录");
        } else {
            Intent intent = new Intent(getActivity(), GamePropsBuyActivity.class);
            // The order is passed to GamePropsBuyActivity as extras; its result comes back through
            // the GameRechargeResult broadcast.
            intent.putExtras(GamePropsBuyActivity.toBundle(body));
            getActivity().startActivity(intent);
        }

    }

    /**
     * 图片选择
     *
     * @param callback OnPictureSelectedCallbacks
     */
    @Override
    public void showPicture(XTApiCallbacks.OnPictureSelectedCallbacks callback) {
        // Uses the stored activity; the picked image comes back through onActivityResult, which
        // the game must forward here.
        iPictureSelectorProvider.show(getActivity(), callback);
    }

    @Override
    public void showExitGameAlertDialog(final XTApiCallbacks.OnExitGameCallbacks callbacks) {
        // Confirming calls only the callback passed here; the set filled by setOnExitGameCallback
        // fires on the ExitGameCallback broadcast.
        if (getActivity() == null) return;
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        MsgAlertDialog.Builder builder = new MsgAlertDialog.Builder();
        builder.setTitle("退出游戏").setMessage("是否退出游戏").setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callbacks != null) callbacks.onCallback();
            }
        }).show(fragmentManager);
    }

    @Override
    public void setOnExitGameCallback(XTApiCallbacks.OnExitGameCallbacks callback) {
        // Registered callbacks run only when the ExitGameCallback broadcast arrives, not when the
        // exit dialog is confirmed.
        onExitGameCallbacks.add(callback);
    }

    @Override
    public void exit() {
        // The home screen is launched first so the user leaves the game before the tracked
        // activities are finished and the process is killed; nothing after System.exit runs.
        if (getActivity() != null) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
        }
        List<Activity> activities = ApplicationWrapper.getActivitiesByApplication();
        for (Activity activity : activities) activity.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * Inner class, so it reads the outer manager's providers and callback sets and is only
     * registered once initialisation has built them.
     */
    private class BroadcastEventReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            // Each branch matches the action string Constant.getAction builds for the same suffix
            // in registerEventReceiver.
            if (intent.getAction().equals(Constant.getAction(context, ".CheckRealNameAuthState"))) {
                // Missing extras fall back to an empty bundle, so the lookups below return null
                // instead of failing on the bundle.
                Bundle bundle = intent.getExtras() != null ? intent.getExtras() : Bundle.EMPTY;
                AuthResult result = bundle.getParcelable("player_real_name_state");
                SdkConfiguration option = bundle.getParcelable("console_sdk_configuration");
                // Non-zero configuration values count as true for the visitor and visitor-timeout
                // flags.
                boolean isVisitors = option.getVisitors() != 0;
                boolean isOnlineTimeOut = option.getVisitorTimeOut() != 0;
                boolean isRealNameAuthSuccess = !TextHelper.isEmpty(option.getIdCard()) && !TextHelper.isEmpty(option.getRealName());
                // An empty id card with a non-zero id card status shows the real-name dialog; an
                // id card with visitor timeout shows the timeout dialog; otherwise the game is
                // entered. For example id card present and visitor timeout 0 reaches the else,
                // with success true only if the real name is also non-empty.
                if (TextHelper.isEmpty(option.getIdCard()) && (option.getIdCardStatus() != 0) && (iRealNameAuthProvider != null)) {
                    iRealNameAuthProvider.setVisitors(isVisitors)
                            .setOnlineTimeOut(isOnlineTimeOut)
                            .showRealNameAuthAlertDialog(getActivity());
                } else if (TextHelper.isNotEmpty(option.getIdCard()) && isOnlineTimeOut && (iAntiAddictionProvider != null)) {
                    iAntiAddictionProvider.showRealNamePlayerOnlineTimeOutDialog(getActivity());
                } else {
                    // The uid comes from the state parcel while the name and id card come from the
                    // configuration parcel.
                    notifyRealNameAuthResultChanged(AuthResult.buildRealNameAuthResult(result.getUid(), option.getRealName(), option.getIdCard(), isRealNameAuthSuccess));
                    if (iAntiAddictionProvider != null) {
                        String authIdCard = AccountManager.with().getIdCard();
                        // The anti-addiction task uses the id card stored in AccountManager, which
                        // may differ from the configuration's.
                        iAntiAddictionProvider.startTask(TextHelper.isNotEmpty(authIdCard));
                    }
                    if (iReportTaskProvider != null) iReportTaskProvider.send(ReportTaskService.PLAYER_ONLINE);
                    if (iNoticeApiProvider != null) iNoticeApiProvider.getNoticeContent(getActivity());
                    showFloatWindow(true);
                }
            } else if (intent.getAction().equals(Constant.getAction(context, ".RealNameAuthentication"))) {
                Bundle bundle = intent.getExtras() != null ? intent.getExtras() : Bundle.EMPTY;
                AuthResult result = bundle.getParcelable("real_name_authentication_result");
                // A missing parcel arrives as null, which notifyRealNameAuthResultChanged logs and
                // drops.
                notifyRealNameAuthResultChanged(result);
            } else if (intent.getAction().equals(Constant.getAction(context, ".AntiAddictionTask"))) {
                // Finishes the running anti-addiction task with the broadcast's context.
                if (iAntiAddictionProvider != null) iAntiAddictionProvider.finishTask(context);
            } else if (intent.getAction().equals(Constant.getAction(context, ".GameRechargeResult"))) {
                Bundle bundle = intent.getExtras() != null ? intent.getExtras() : Bundle.EMPTY;
                // A missing result key reads as 0 and is still sent to the recharge callback.
                int rechargeResult = bundle.getInt("game_recharge_result", 0);
                for (XTApiCallbacks.OnRechargeResultCallbacks callback : onRechargeResultCallbacks) {
                    callback.onCallback(rechargeResult);
                }
            } else if (intent.getAction().equals(Constant.getAction(context, ".AuthLogoutEvent"))) {
                // The whole intent goes to the dispatcher, which notifies callbacks added through
                // setOnLogoutCallback.
                UserApiDispatcher.with().notifyOnLogoutCallback(intent);
            } else if (intent.getAction().equals(Constant.getAction(context, ".ExitGameCallback"))) {
                // Every exit callback in the set runs, in the snapshot taken when the loop starts.
                for (XTApiCallbacks.OnExitGameCallbacks callbacks : onExitGameCallbacks) {
                    callbacks.onCallback();
                }
            }
        }
    }
}
