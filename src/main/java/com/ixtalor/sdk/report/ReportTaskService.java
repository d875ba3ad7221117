/*
 * Bound service that reports the current account's PI, device id and online state to the server.
 * send stores the state, PI and token, then queues a report 100 ms later on an ActionTaskHandler.
 * onTask posts the report with this object as its callback. prepare turns the JSON response into a
 * ResultBody, and onSuccess queues the next report after the interval only when the returned data
 * is 1. Errors, cancellation, non-success codes, or the service not being reported as running
 * remove the queued task and stop the service. The state, PI and token fields are shared between
 * send and the repeated reports.
 */
package com.ixtalor.sdk.report;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;

import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.task.ActionTaskHandler;
import com.ixtalor.core.util.DateHelper;
import com.ixtalor.core.util.DeviceHelper;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.ServiceHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.Account;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONObject;

/**
 * PI上报任务服务
 */
public class ReportTaskService extends Service implements ActionTaskHandler.OnTaskCallbacks,
        Callback.PrepareCallback<String, ResultBody<Integer>> {

    /**
     * 上报PI任务的消息标识
     */
    private static final int POLLING_WORKER_WHAT = 1000;
    /**
     * 当前用户在线状态 {@link ReportTaskService#PLAYER_ONLINE} [1]-在线<br/>
     * {@link ReportTaskService#PLAYER_OFFLINE} [0]-离线
     */
    private int onlineState = PLAYER_OFFLINE;
    /**
     * 上报任务Handler的弱引用
     */
    private WeakReference<ActionTaskHandler> handlerRef;
    /**
     * Used only to pick the delay between reports.
     */
    private final ThreadLocalRandom random;
    /**
     * Set by send and cleared in onDestroy. An empty token stops startReport from posting.
     */
    private String currentAccountPi;
    private String currentAccountToken;

    public static final int PLAYER_ONLINE = 1, PLAYER_OFFLINE = 0;

    public ReportTaskService() {
        this.random = ThreadLocalRandom.current();
        this.currentAccountPi = "";
        this.currentAccountToken = "";
    }

    /**
     * 获取上报任务Handler，不存在时创建
     */
    private ActionTaskHandler getHandler() {
        // The handler is held only weakly, so it may have been collected. A new one is created and
        // given this object as its callbacks.
        ActionTaskHandler worker = (handlerRef != null) ? handlerRef.get() : null;
        if (worker == null) {
            worker = new ActionTaskHandler();
            worker.setCallbacks(this);
            handlerRef = new WeakReference<>(worker);
        }
        return worker;
    }

    /**
     * 开始发送PI
     *
     * @param delayed 为true时延迟随机间隔后发送，否则100毫秒后发送
     */
    private void startPollingTask(boolean delayed) {
        int minutes = random.nextInt(9, 10); // 分钟数，取值恒为9
        // The product is computed as an int. For example, 9 * 1000 * 60 = 540000 ms.
        long interval = minutes * 1000 * 60; // 毫秒
        LogHelper.e("Pi上报任务消息延迟时间：" + interval + "毫秒");
        try {
            // The pending message is removed first so that only one report task is ever queued.
            getHandler().removeTask(POLLING_WORKER_WHAT);
            getHandler().startTask(POLLING_WORKER_WHAT, (delayed) ? interval : 100);
        } catch (Exception e) {
            LogHelper.e("轮询Handler" + getHandler());
            // If scheduling throws, a new handler is started with the full interval, even when
            // delayed is false.
            ActionTaskHandler handler = new ActionTaskHandler();
            handler.startTask(POLLING_WORKER_WHAT, interval);
            handler.setCallbacks(this);
            this.handlerRef = new WeakReference<>(handler);
        }
    }

    /**
     * 通过接口上报PI到服务器
     *
     * @param state 玩家的在线状态
     */
    private void startReport(int state) {
        // Without a token no request is sent and nothing is rescheduled, so polling ends until the
        // next send.
        if (!TextHelper.isNotEmpty(currentAccountToken)) return;
        // The reporting switch is checked again when each report fires, not only in send.
        if (!AccountManager.with().isReport()) return;
        HashMap<String, String> map = new HashMap<>();
        map.put("pi", currentAccountPi);
        map.put("di", DeviceHelper.getDeviceId());
        // The online state is sent as a decimal string, "1" or "0".
        map.put("bt", String.valueOf(state));
        map.put("token", currentAccountToken);
        // String.replace rewrites every occurrence of "api." in the configured URL to "wapi.".
        String url = HostConstants.real_report.replace("api.", "wapi.");
        // Passing this makes prepare parse the response and onSuccess or onError handle the
        // outcome.
        ClientRequest.with().post(url, map, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned on each bind, and each one gives back this same instance.
        return new ReportTaskBinder();
    }

    @Override
    public void onCancelled(Callback.CancelledException cex) {
        LogHelper.e("上报失败：" + cex.getMessage());
        // A cancelled request stops both polling and the service.
        getHandler().removeTask(POLLING_WORKER_WHAT);
        stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 初始化上报任务Handler
        ActionTaskHandler handler = new ActionTaskHandler();
        handler.setCallbacks(this);
        this.handlerRef = new WeakReference<>(handler);
        LogHelper.d("上报服务创建完成!");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the token means any report still queued will not post.
        this.currentAccountPi = "";
        this.currentAccountToken = "";
        LogHelper.e("Pi上报任务\t服务关闭");
    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        LogHelper.e("上报失败：" + ex.getMessage());
        getHandler().removeTask(POLLING_WORKER_WHAT);
        stopSelf();
    }

    @Override
    public void onFinished() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. The intent is
        // never read, so a null intent does no harm.
        return Service.START_STICKY;
    }

    @Override
    public void onSuccess(ResultBody<Integer> result) {
        // Results are acted on only when the service is reported as running; otherwise it
        // removes the task and stops.
        if (ServiceHelper.isServiceRunning(this.getClass())) {
            if (result.getCode() == ResultBody.SUCCESS) {
                // Only a data value of 1 keeps polling going. Any other value logs the message and
                // returns, leaving nothing queued while the service keeps running.
                if (result.getData() == 1) {
                    startPollingTask(true);
                    return;
                }
                LogHelper.e(result.getMsg());
                return;
            }
            LogHelper.e("上报PI失败:" + result.getMsg());
        }
        // Reached when the service is not reported running or the code is not SUCCESS.
        getHandler().removeTask(POLLING_WORKER_WHAT);
        stopSelf();
    }

    @Override
    public void onTask(Message msg) {
        // Messages with other ids are ignored.
        if (msg.what == POLLING_WORKER_WHAT) {
            String currentTime = DateHelper.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
            LogHelper.e(currentTime + "执行Pi上报任务，任务类型：" + onlineState);
            startReport(onlineState);
        }
    }

    @Override
    public ResultBody<Integer> prepare(String result) throws Throwable {
        JSONObject object = new JSONObject(result);
        int code = object.optInt("code");
        String message = object.optString("msg");
        JSONObject json = object.optJSONObject("data");
        // A success code takes data.data_code, with 0 when the field is absent. For example, data
        // {"data_code":1} gives data 1 and schedules the next report. Other codes build the body
        // from the code and message alone.
        return (code == ResultBody.SUCCESS) ? ResultBody.create((json != null) ? json.optInt("data_code") : 0, code, message) : ResultBody.create(code, message);
    }

    /**
     * 上报PI
     *
     * @param state 当前登录用户的类型 {@link #PLAYER_OFFLINE} 离线<br/>
     *              {@link #PLAYER_ONLINE} 在线<br/>
     */
    public void send(int state) {
        // When reporting is disabled, the state and credentials from the previous send stay
        // unchanged.
        if (!AccountManager.with().isReport()) return;
        this.onlineState = state; // 当前在线状态
        Account account = AccountManager.with().getAccount();
        // With no account, PI and token become empty, so the queued report will not post.
        this.currentAccountPi = (account != null) ? account.getPi() : "";
        this.currentAccountToken = (account != null) ? account.getToken() : "";
        getHandler().removeTask(POLLING_WORKER_WHAT);
        // The first report fires after 100 ms. Later reports use the interval set in onSuccess.
        startPollingTask(false);
    }

    /**
     * Lets in-process clients reach this instance directly. ReportTaskConnection checks for this
     * binder type.
     */
    public class ReportTaskBinder extends Binder {
        public ReportTaskService getService() {
            return ReportTaskService.this;
        }
    }

}
