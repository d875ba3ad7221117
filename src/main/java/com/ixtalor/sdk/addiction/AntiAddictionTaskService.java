package com.ixtalor.sdk.addiction;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;

import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.task.ActionTaskHandler;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONObject;

/**
 * 防沉迷轮询服务：定时查询在线时长
 */
public class AntiAddictionTaskService extends Service implements ActionTaskHandler.OnTaskCallbacks, Callback.PrepareCallback<String, ResultBody<Integer>> {
    public static final int POLLING_WORKER_WHAT = 0x3E9;
    private static final String TAG = "防沉迷：";
    /**
     * ThreadLocalRandom.current() is bound to the thread that creates the service, so the random
     * value should only be drawn on that thread.
     */
    private final ThreadLocalRandom random = ThreadLocalRandom.current();
    private OnAntiAddictionWorkerCallback callback;
    private boolean identity;
    private volatile boolean destroyed;
    /**
     * Only a weak reference is kept, so the handler can be collected and get() can then return
     * null.
     */
    private WeakReference<ActionTaskHandler> handlerRef;

    /**
     * This creates a handler only when none was ever made; if the weak reference has been cleared,
     * null is returned, and callers fall into their catch or null check.
     */
    private ActionTaskHandler getHandler() {
        if (handlerRef == null) {
            final ActionTaskHandler taskHandler = new ActionTaskHandler();
            taskHandler.setCallbacks(this);
            handlerRef = new WeakReference<>(taskHandler);
        }
        return handlerRef.get();
    }

    private void sendPollingTask(boolean isDelayed) {
        if (destroyed) {
            return;
        }
        // The delay is a whole number of minutes, 4 or 5, because nextInt's upper bound is
        // exclusive; for example 5 * 60 * 1000 gives 300000 ms.
        int period = random.nextInt(4, 6) * 60 * 1000;
        try {
            ActionTaskHandler actionTaskHandler = getHandler();
            // Removing any pending poll first keeps a single polling message queued, so repeated
            // starts do not stack up timers.
            actionTaskHandler.removeTask(POLLING_WORKER_WHAT);
            if (!isDelayed) {
                actionTaskHandler.startTask(POLLING_WORKER_WHAT, 0);
            } else {
                actionTaskHandler.startTask(POLLING_WORKER_WHAT, period);
            }
        } catch (Exception ignored) {
            final ActionTaskHandler taskHandler = new ActionTaskHandler();
            taskHandler.startTask(POLLING_WORKER_WHAT, period);
            // The callbacks are set after startTask; this works only as long as the delayed
            // message cannot fire before this line runs.
            taskHandler.setCallbacks(this);
            handlerRef = new WeakReference<>(taskHandler);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AntiAddictionBinder();
    }

    @Override
    public void onCancelled(Callback.CancelledException cex) {
        // 请求取消，延迟后继续轮询
        sendPollingTask(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogHelper.d("防沉迷服务创建完成!");
        final ActionTaskHandler taskHandler = new ActionTaskHandler();
        taskHandler.setCallbacks(this);
        handlerRef = new WeakReference<>(taskHandler);
    }

    @Override
    public void onDestroy() {
        // 关闭防沉迷任务
        LogHelper.d(TAG + "关闭");
        destroyed = true;
        try {
            // getHandler may return null once the weak reference is cleared, so it is checked
            // before removing the task.
            if (getHandler() != null) {
                getHandler().removeTask(POLLING_WORKER_WHAT);
            }
        } catch (Exception e) {
            LogHelper.d(TAG + "关闭时异常，异常信息：" + e.getMessage());
        }
        super.onDestroy();
    }

    @Override
    public void onError(Throwable th, boolean isCallbackError) {
        // 请求失败！防沉迷定时任务不应该被取消
        sendPollingTask(true);
    }

    @Override
    public void onFinished() {

    }

    /**
     * The intent is ignored; polling only begins after startTask is called through the binder.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Service 被意外“杀死”后由系统重新创建
        return START_STICKY;
    }

    @Override
    public void onSuccess(ResultBody<Integer> result) {
        int code = result.getCode();
        // A code of 1 is the only success value; any other code just logs the message and
        // schedules the next poll.
        if (code == ResultBody.SUCCESS) {
            int onlineState = result.getData();
            if (callback != null) {
                callback.onlineTimeState(onlineState);
            }
            // A state other than 0 stops polling only when a callback is set; without one the loop
            // keeps running.
            if (onlineState != 0) {
                if (callback != null) {
                    // 在线时长已触发限制，交由回调处理，不再继续轮询
                    callback.onAntiAddiction(identity);
                    return;
                }
            }
        } else {
            LogHelper.d(TAG + "继续轮询任务" + result.getMsg());
        }
        sendPollingTask(true);
    }

    @Override
    public void onTask(Message msg) {
        // 定时任务，查询在线时长
        if (msg.what == POLLING_WORKER_WHAT) {
            LogHelper.d(TAG + "请求在线时长API");
            String token = AccountManager.with().getToken();
            if (TextHelper.isEmpty(token)) {
                // 未登录，停止任务与服务
                getHandler().removeTask(POLLING_WORKER_WHAT);
                this.stopSelf();
            } else {
                HashMap<String, String> params = new HashMap<>();
                params.put("token", token);
                ClientRequest.with().post(HostConstants.getUserIndulgeNew, params, this);
            }
        }
    }

    /**
     * This parses the raw body before onSuccess runs; a malformed body throws here and is reported
     * through onError, which reschedules.
     */
    @Override
    public ResultBody<Integer> prepare(String body) throws Throwable {
        JSONObject jsonObject = new JSONObject(body);
        int code = jsonObject.optInt("code");
        String msg = jsonObject.optString("msg");
        JSONObject data = jsonObject.optJSONObject("data");
        if (code == ResultBody.SUCCESS) {
            // A missing data object is read as state 0, meaning no limit has been reached.
            int value = data != null ? data.optInt("code") : 0;
            return ResultBody.create(Integer.valueOf(value), code, msg);
        } else {
            return ResultBody.create(code, msg);
        }
    }

    public void setOnAntiAddictionCallback(OnAntiAddictionWorkerCallback callback) {
        this.callback = callback;
    }

    /**
     * 开启防沉迷任务
     *
     * @param identity 玩家实名状态
     * @param isDelay  是否延迟一个周期执行开始一个轮询任务
     */
    public void startTask(boolean identity, boolean isDelay) {
        LogHelper.d(TAG + "启动防沉迷任务 ——> 玩家实名状态：" + identity + "是否延迟执行防沉迷任务：" + isDelay);
        // The identity is stored first because onSuccess passes it to onAntiAddiction when the
        // limit is hit.
        this.identity = identity;
        sendPollingTask(isDelay);
    }

    /**
     * Binding clients use this to reach the running service instance and call startTask or set the
     * callback.
     */
    public class AntiAddictionBinder extends Binder {
        public AntiAddictionTaskService getService() {
            return AntiAddictionTaskService.this;
        }

    }

}
