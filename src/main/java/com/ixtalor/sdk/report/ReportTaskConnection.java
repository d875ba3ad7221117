/*
 * Keeps the ReportTaskService instance obtained from its local binder once the bind completes, and
 * forwards report requests to it only while that service is still running.
 */
package com.ixtalor.sdk.report;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ixtalor.core.util.ServiceHelper;

/**
 * PI上报任务服务交互实现类
 */
public class ReportTaskConnection implements ServiceConnection {

    private ReportTaskService taskService;

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Any other binder type is ignored, and taskService stays null.
        if (service instanceof ReportTaskService.ReportTaskBinder)
            this.taskService = ((ReportTaskService.ReportTaskBinder) service).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {}

    /**
     * 以服务状态为目标分发PI
     *
     * @param state 传入的当前游戏的状态值
     */
    public void send(int state) {
        // Calls made before the connection completes, or after the service stops, are silently
        // dropped.
        if (taskService == null || !ServiceHelper.isServiceRunning(taskService.getClass())) return;
        taskService.send(state);
    }
}
