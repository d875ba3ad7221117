/*
 * Connects the XT channel SDK to the AbsSDKPlugin bridge: login, logout, pay, role reporting and
 * exit are forwarded to XTApiManager, and its callbacks are turned into the bridge's notify*
 * results. Login first passes through initChannelSDK, which registers the SDK once, tracks
 * progress in mSDKInitState and, on success, installs the anti-addiction, real-name and logout
 * callbacks before resuming the waiting listener. A login is reported successful only after the
 * real-name callback reports success and a background thread verifies the token through
 * tokenVerify. onReportRoleInfo caches server and role fields that pay uses to fill blanks in
 * PayInfo.
 */
package com.elbeto.sdk.union.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.elbeto.sdk.union.api.OnExitListener;
import com.elbeto.sdk.union.api.PayInfo;
import com.elbeto.sdk.union.api.RoleInfo;
import com.elbeto.sdk.union.bridge.AbsSDKPlugin;
import com.elbeto.sdk.union.bridge.UserInfo;
import com.ixtalor.sdk.XTApiCallbacks;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.data.AuthResult;
import com.ixtalor.sdk.data.OrderBody;
import com.ixtalor.sdk.data.ResultCode;
import com.ixtalor.sdk.data.RoleBody;

import java.util.Hashtable;

import org.json.JSONObject;

/**
 * @describe: 已接入渠道: XT（仙途SDK）
 */
public class G3011SDKPlugin extends AbsSDKPlugin {

    public G3011SDKPlugin(Context context) {
        super(context);
    }

    /**
     * Starts at UN_INIT, becomes INIT_ING just before register, then INIT_SUCCESS or INIT_FAIL
     * from mOnInitCallbacks; initChannelSDK reads it to decide between answering at once, waiting,
     * or registering.
     */
    private SDKInitState mSDKInitState = SDKInitState.UN_INIT;

    /**
     * Only INIT_SUCCESS and INIT_ING short-circuit initChannelSDK; UN_INIT and INIT_FAIL both lead
     * to a fresh register call, so a failed init is retried on the next login.
     */
    public enum SDKInitState {
        UN_INIT,                    //未初始化
        INIT_ING,                   //正在初始化
        INIT_SUCCESS,               //初始化成功
        INIT_FAIL,                  //初始化失败
    }

    /**
     * XT平台登录结果接口
     */
    private final XTApiCallbacks.OnAuthCallbacks mOnAuthCallbacks = new XTApiCallbacks.OnAuthCallbacks() {
        @Override
        public void onAuthSuccess(AuthResult authResult) {
            // A successful XT login only logs the uid here; the login result comes later from
            // mOnRealNameAuthCallbacks, whose success branch runs tokenCheck.
            String userId = authResult.getUid();
            debug("XTApiManager.login->onAuthSuccess->uid:" + userId);
        }

        @Override
        public void onAuthFailure(String msg) {
            debug("XTApiManager.login->onAuthFailure->msg:" + msg);
            // Auth failure is passed straight to the bridge with the SDK's own message.
            notifyLoginFailed(msg);
        }

        @Override
        public void onDeclinePrivacyAgreement() {
            // Declining the privacy agreement only logs, so this path sends the bridge neither a
            // success nor a failure.
            debug("XTApiManager.login->onDeclinePrivacyAgreement");
        }
    };

    /**
     * 防沉迷回调接口
     */
    private void setAntiAddiction() {
        // Installed from onInitSuccess; codes 0 to 3 only log, even the two that say the user
        // should go offline, and any other code matches no case and does nothing.
        XTApiManager.with().setOnAntiAddictionCallbacks(new XTApiCallbacks.OnAntiAddictionCallbacks() {
            @Override
            public void onCallback(int code) {
                switch (code) {
                    case 0x0:
                        debug("XTApiManager->防沉迷回调：用户满足防沉迷限制不做处理");
                        break;
                    case 0x1:
                        debug("XTApiManager->防沉迷回调：限制用户游戏收益");
                        break;
                    case 0x2:
                        //超过限定防沉迷时间，请用户下线
                        debug("XTApiManager->防沉迷回调：超过限定防沉迷时间，用户下线");
                        break;
                    case 0x3:
                        //疲劳时段
                        debug("XTApiManager->防沉迷回调：疲劳时间，用户下线！");
                        break;
                }
            }
        });
    }

    /**
     * 实名认证回调接口
     */
    private void setCertification() {
        // This callback is where a login actually completes or fails, so it must be set before
        // XTApiManager.login runs; onInitSuccess ensures that.
        XTApiManager.with().setOnRealNameAuthCallbacks(mOnRealNameAuthCallbacks);
    }

    /**
     * 实名认证回调接口对象
     */
    private final XTApiCallbacks.OnRealNameAuthCallbacks mOnRealNameAuthCallbacks = new XTApiCallbacks.OnRealNameAuthCallbacks() {
        @Override
        public void onCallback(AuthResult authResult) {
            // Three codes map to notifyLoginFailed with distinct messages, only
            // REAL_NAME_AUTH_SUCCESS continues to server verification, and any other code is
            // ignored.
            switch (authResult.getCode()) {
                case ResultCode.REAL_NAME_AUTH_AUTH_FAILURE:
                    debug("XTApiManager->实名认证回调：实名失败");
                    notifyLoginFailed("登录失败（实名失败）");
                    break;
                case ResultCode.REAL_NAME_AUTH_NOT_PERFORMED:
                    debug("XTApiManager->实名认证回调：未实名认证");
                    notifyLoginFailed("登录失败（未实名认证）");
                    break;
                case ResultCode.REAL_NAME_AUTH_SUCCESS:
                    //实名成功
                    String userId = authResult.getUid();
                    String token = authResult.getToken();
                    debug("XTApiManager->实名认证回调：实名成功->userid:" + userId);
                    // tokenCheck starts its own thread, so this callback returns before the login
                    // result is known.
                    tokenCheck(userId, token);  //服务器验证Token
                    break;
                case ResultCode.REAL_NAME_AUTH_COMPLETED_ADDICTION_LIMIT:
                    //实名完成，但达到防沉迷限制
                    debug("XTApiManager->实名认证回调：实名完成，但达到防沉迷限制");
                    notifyLoginFailed("登录失败（实名完成，但达到防沉迷限制）");
                    break;
            }
        }
    };

    /**
     * XT平台注销回调接口
     */
    private final XTApiCallbacks.OnLogoutCallbacks mOnLogoutCallbacks = new XTApiCallbacks.OnLogoutCallbacks() {
        @Override
        public void onCallback(int code) {
            debug("XTApiManager.logout->onCallback->code:" + code);
            // LOGOUT_FAILURE only logs; any code other than the two handled ones is ignored.
            switch (code) {
                case ResultCode.LOGOUT_FAILURE:
                    debug("XTApiManager->注销失败");
                    break;
                case ResultCode.LOGOUT_SUCCESS:
                    // The current user is cleared only if one is set, then the float window shown
                    // after login is hidden and the game is told through the logout listener with
                    // a null argument.
                    if (isLogin()) {
                        setCurrentUser(null);
                    }

                    XTApiManager.with().showFloatWindow(false); //隐藏浮窗

                    if (getOnSdkLogoutListener() != null) {
                        debug("XTApiManager->注销成功->通知游戏登出");
                        getOnSdkLogoutListener().onLogout(null);
                    } else {
                        debug("XTApiManager->注销成功->getOnSdkLogoutListener() is null");
                    }
                    break;
            }
        }
    };

    /**
     * XT渠道充值回调接口
     */
    private final XTApiCallbacks.OnRechargeResultCallbacks mOnRechargeResultCallbacks = new XTApiCallbacks.OnRechargeResultCallbacks() {
        @Override
        public void onCallback(int code) {
            debug("XTApiManager.recharge->onCallback->code:" + code);
            // Only code 1 counts as paid; every other code, including 0, is reported as a generic
            // payment failure.
            if (code == 0x1) {
                notifyPaySuccess();
            } else {
                notifyPayFailed("支付失败");
            }
        }
    };

    /**
     * 角色信息上传回调接口
     */
    private final XTApiCallbacks.OnUserPlayerCharactersCallbacks mOnUserPlayerCharactersCallbacks = new XTApiCallbacks.OnUserPlayerCharactersCallbacks() {
        @Override
        public void onSuccess() {
            debug("XTApiManager.setUserPlayerCharacters->onSuccess->角色信息上传成功");
        }

        @Override
        public void onFailure(String msg) {
            debug("XTApiManager.setUserPlayerCharacters->onFailure->角色信息上传失败->" + msg);
        }
    };

    /**
     * These four caches are written by onReportRoleInfo and read by pay as fallbacks; they stay
     * null until the first role report.
     */
    private String mCacheServerId;          //角色信息上报的区服id缓存
    private String mCacheServerName;        //角色信息上报的区服名缓存
    private String mCacheRoleId;            //角色信息上报的角色id缓存
    private String mCacheRoleName;          //角色信息上报的角色名缓存

    @Override
    public void onApplicationCreate(Application application) {

    }

    @Override
    public void onUSDKInit() {
        debug("onUSDKInit");
    }

    @Override
    public void onCreate(Activity activity) {
        debug("onCreate");
    }

    @Override
    public void onStart(Activity activity) {
        debug("onStart");
    }

    @Override
    public void onRestart(Activity activity) {
        debug("onRestart");
    }

    @Override
    public void onPause(Activity activity) {
        debug("onPause");
    }

    @Override
    public void onResume(Activity activity) {
        debug("onResume");
    }

    @Override
    public void onStop(Activity activity) {
        debug("onStop");
    }

    @Override
    public void onDestroy(Activity activity) {
        debug("onDestroy");
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        debug("onNewIntent");
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        debug("onActivityResult");
        // The only lifecycle hook forwarded to XTApiManager; the other hooks here only log.
        XTApiManager.with().onActivityResult(activity, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        debug("onRequestPermissionsResult");
    }

    @Override
    public void onBackPressed(Activity activity) {
        debug("onBackPressed");
    }

    @Override
    public void login(Activity activity) {
        debug("login");
        // Registration happens lazily on the first login rather than in onCreate or onUSDKInit;
        // later logins reuse the INIT_SUCCESS state.
        initChannelSDK(activity, new OnEventChainListener() {
            @Override
            public void onExecute(boolean isSuccess, String msg) {
                if (isSuccess) {
                    //渠道SDK登录
                    XTApiManager.with().login(mOnAuthCallbacks);
                } else {
                    notifyLoginFailed(msg);
                }
            }
        });
    }

    @Override
    public void logout(Activity activity) {
        debug("logout");
        // The outcome arrives through mOnLogoutCallbacks, which is only installed in
        // onInitSuccess.
        XTApiManager.with().logout();   //渠道注销
    }

    @Override
    public void pay(Activity activity, PayInfo payInfo) {
        debug("pay");
        // The order data must be a JSON string supplied by the game server; null or empty fails
        // the payment before any SDK call.
        String serverPayData = payInfo.getServerPayData();
        if (TextUtils.isEmpty(serverPayData)) {
            notifyPayFailed("server pay data is null");
            return;
        }

        try {
            JSONObject payData = new JSONObject(serverPayData);
            //调用渠道支付
            int productPrice = payData.optInt("productPrice");
            String cpOrderId = payData.optString("cpNumber");
            String productName;
            if (!TextUtils.isEmpty(payInfo.getProductName())) {
                productName = payInfo.getProductName();
            } else {
                productName = "游戏充值";
            }

            String serverId;
            // Each of the four fields keeps the PayInfo value unless it is empty and the cache is
            // not; for example PayInfo serverId "" with cache "s2" sends "s2", while empty in both
            // sends the PayInfo value as is.
            if (TextUtils.isEmpty(payInfo.getServerId()) && !TextUtils.isEmpty(mCacheServerId)) {
                debug("CP支付传的区服id为空，用缓存的区服id代替");
                serverId = mCacheServerId;
            } else {
                serverId = payInfo.getServerId();
            }

            String serverName;
            if (TextUtils.isEmpty(payInfo.getServerName()) && !TextUtils.isEmpty(mCacheServerName)) {
                debug("CP支付传的区服名为空，用缓存的区服名代替");
                serverName = mCacheServerName;
            } else {
                serverName = payInfo.getServerName();
            }

            String roleId;
            if (TextUtils.isEmpty(payInfo.getRoleId()) && !TextUtils.isEmpty(mCacheRoleId)) {
                debug("CP支付传的角色id为空，用缓存的角色id代替");
                roleId = mCacheRoleId;
            } else {
                roleId = payInfo.getRoleId();
            }

            String roleName;
            if (TextUtils.isEmpty(payInfo.getRoleName()) && !TextUtils.isEmpty(mCacheRoleName)) {
                debug("CP支付传的角色名为空，用缓存的角色名代替");
                roleName = mCacheRoleName;
            } else {
                roleName = payInfo.getRoleName();
            }

            OrderBody orderBody = new OrderBody();
            orderBody.setProductName(productName); //商品名称
            orderBody.setProductDesc("游戏充值");     //商品描述
            orderBody.setProductPrice(productPrice);      //商品价格
            orderBody.setGameServerId(serverId);     //服务器id
            orderBody.setGameServerName(serverName); //区服名称
            orderBody.setRoleId(roleId);    //角色id
            orderBody.setRoleName(roleName);  //角色名称
            orderBody.setCpNumber(cpOrderId);   //Cp订单号
            XTApiManager.with().recharge(orderBody, mOnRechargeResultCallbacks);
        } catch (Exception e) {
            // Both JSON parsing errors and exceptions thrown by recharge land here; the exception
            // message is used when present, otherwise a fixed fallback.
            e.printStackTrace();
            debug("pay->catch->" + e.getMessage());
            notifyPayFailed(TextUtils.isEmpty(e.getMessage()) ? "支付失败." : e.getMessage());
        }
    }

    @Override
    public void onReportRoleInfo(RoleInfo roleInfo) {
        // Every cached field is overwritten, including with empty or null values, so a later
        // report with blanks disables the fallback in pay for those fields.
        if (roleInfo != null) {
            debug("G3011SDKPlugin.onReportRoleInfo->" + roleInfo.getType());
            mCacheServerId = roleInfo.getServerId();
            mCacheServerName = roleInfo.getServerName();
            mCacheRoleId = roleInfo.getRoleId();
            mCacheRoleName = roleInfo.getRoleName();
            debug("缓存角色信息->cacheServerId=" + mCacheServerId + ",cacheServerName=" + mCacheServerName + ",cacheRoleId=" + mCacheRoleId + ",cacheRoleName=" + mCacheRoleName);
        }

        // Called even for a null roleInfo; reportRoleInfo returns early in that case.
        reportRoleInfo(roleInfo);
    }

    @Override
    public void exit(Activity activity, RoleInfo roleInfo, OnExitListener onExitListener) {
        debug("退出");
        // The game's onSdkExit and the SDK exit run only from the dialog's callback, in that
        // order, so the game is told before XT exits.
        XTApiManager.with().showExitGameAlertDialog(new XTApiCallbacks.OnExitGameCallbacks() {
            @Override
            public void onCallback() {
                if (onExitListener != null) {
                    onExitListener.onSdkExit();
                }
                XTApiManager.with().exit();
            }
        });
    }

    /**
     * 等待渠道SDK初始化结果的监听
     */
    private OnEventChainListener mOnLoginEventChainListener;

    /**
     * 初始化渠道SDK
     */
    private void initChannelSDK(Activity activity, OnEventChainListener listener) {
        // The listener is stored before any state check, so a login made while registration is
        // running replaces the earlier one and only the latest caller receives the init result.
        mOnLoginEventChainListener = listener;
        if (mSDKInitState == SDKInitState.INIT_SUCCESS) {
            if (listener != null) {
                listener.onExecute(true, "渠道SDK已初始化成功");
            }
            return;
        }

        // Returns without calling the listener; it is resumed later from mOnInitCallbacks using
        // the stored reference.
        if (mSDKInitState == SDKInitState.INIT_ING) {
            debug("渠道SDK正在初始化，请稍候");
            return;
        }

        initChannelSDK(activity);
    }

    private void initChannelSDK(Activity activity) {
        debug("XTApiManager.init");
        // Set before register so that logins arriving during registration take the INIT_ING early
        // return instead of registering twice.
        mSDKInitState = SDKInitState.INIT_ING;
        XTApiManager.with().register(activity, "xt_config.json", mOnInitCallbacks);
    }

    /**
     * XT平台初始化接口对象
     */
    private final XTApiCallbacks.OnInitCallbacks mOnInitCallbacks = new XTApiCallbacks.OnInitCallbacks() {
        @Override
        public void onInitSuccess() {
            debug("XTApiManager.init->onInitSuccess");
            // The three SDK callbacks are installed before the state flips and before the listener
            // runs, so they are already in place when the listener starts XT login.
            setAntiAddiction(); //防沉迷回调接口
            setCertification(); //实名认证回调接口
            setLogout(); //渠道注销回调接口

            mSDKInitState = SDKInitState.INIT_SUCCESS;
            if (mOnLoginEventChainListener != null) {
                mOnLoginEventChainListener.onExecute(true, "渠道SDK初始化成功");
            }
        }

        @Override
        public void onInitFailure(String msg) {
            debug("XTApiManager.init->onInitFailure->msg:" + msg);
            // Leaving INIT_FAIL rather than UN_INIT has the same effect in initChannelSDK: the
            // next login registers again.
            mSDKInitState = SDKInitState.INIT_FAIL;
            if (mOnLoginEventChainListener != null) {
                mOnLoginEventChainListener.onExecute(false, "渠道SDK初始化失败->" + msg);
            }
        }
    };

    private void setLogout() {
        XTApiManager.with().setOnLogoutCallback(mOnLogoutCallbacks);
    }

    /**
     * 把服务器返回的Data构造成UserInfo并通知USDK登录成功
     */
    private void tokenCheck(String userId, String token) {
        // Verification runs on a new thread, so the notify* calls below come from that thread;
        // only showFloatWindow is posted to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Hashtable<String, Object> argMap = new Hashtable<>();
                    argMap.put("user_id", userId);
                    argMap.put("token", token);
                    // The server check receives user_id and token; a null response or any
                    // exception becomes a generic failure, while a rejected response passes its
                    // own message on.
                    TokenVerifyResponse resp = tokenVerify(getCurrentActivity(), userId, argMap);
                    if (null != resp) {
                        if (resp.isSuccess()) {
                            UserInfo userInfo = createUsdkUserInfo(resp);
                            // The user is stored before notifying, so isLogin() is true when the
                            // logout callback later clears it.
                            setCurrentUser(userInfo);
                            notifyLoginSuccess(userInfo);

                            //显示浮窗
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    XTApiManager.with().showFloatWindow(true);
                                }
                            });
                        } else {
                            notifyLoginFailed(resp.getRespMsg());
                        }
                    } else {
                        notifyLoginFailed("登录失败.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyLoginFailed("登录失败.");
                }
            }
        }).start();
    }

    /**
     * XT渠道角色信息回传
     */
    private void reportRoleInfo(RoleInfo roleInfo) {
        // Empty strings replace missing server and role fields, while combat defaults to "0"; for
        // example a role with level "" and power null reports level "" and combat "0".
        if (roleInfo == null)
            return;

        String serverId;        //区服id
        if (!TextUtils.isEmpty(roleInfo.getServerId())) {
            serverId = roleInfo.getServerId();
        } else {
            serverId = "";
        }

        String serverName;      //区服名称
        if (!TextUtils.isEmpty(roleInfo.getServerName())) {
            serverName = roleInfo.getServerName();
        } else {
            serverName = "";
        }

        String roleId;          //角色id
        if (!TextUtils.isEmpty(roleInfo.getRoleId())) {
            roleId = roleInfo.getRoleId();
        } else {
            roleId = "";
        }

        String roleName;        //角色名称
        if (!TextUtils.isEmpty(roleInfo.getRoleName())) {
            roleName = roleInfo.getRoleName();
        } else {
            roleName = "";
        }

        String roleLevel;       //角色等级
        if (!TextUtils.isEmpty(roleInfo.getRoleLevel())) {
            roleLevel = roleInfo.getRoleLevel();
        } else {
            roleLevel = "";
        }

        String combat;        //角色战斗力
        if (!TextUtils.isEmpty(roleInfo.getRolePower())) {
            combat = roleInfo.getRolePower();
        } else {
            combat = "0";
        }

        RoleBody roleBody = new RoleBody();
        roleBody.setServerId(serverId);                 //区服ID
        roleBody.setServerName(serverName);             //区服名称
        roleBody.setRoleId(roleId);                     //角色id
        roleBody.setRoleName(roleName);                 //角色名称
        roleBody.setRoleLevel(roleLevel);               //角色等级
        // VIP level, gold, diamond, profession and reincarnation level are constants here, not
        // taken from RoleInfo.
        roleBody.setRoleVipLevel("0");                  //角色VIP等级
        roleBody.setRoleGold("0");                      //角色元宝
        roleBody.setRoleDiamond("0");                   //角色钻石（绑钻）
        roleBody.setRoleProfession("unknown");          //角色职业
        roleBody.setReincarnationLevel("1转");          //转生等级，固定上报1转
        roleBody.setCombat(combat);                     //角色战斗力
        roleBody.setExtend("");
        // The upload result is only logged by mOnUserPlayerCharactersCallbacks and never reported
        // to the game.
        XTApiManager.with().setUserPlayerCharacters(roleBody, mOnUserPlayerCharactersCallbacks);
    }
}
