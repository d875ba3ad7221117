/*
 * Binds ReportTaskService when constructed and forwards send calls through the connection. The
 * binding is released by an explicit finish() or when the lifecycle base reports an activity
 * destroyed.
 */
package com.ixtalor.sdk.report;

import android.app.Activity;
import android.content.Context;

import com.ixtalor.core.lifecycle.ActivityLifecycleCompat;
import com.ixtalor.core.util.ServiceHelper;

/**
 * PI上报任务的生命周期跟踪
 */
public class ReportTaskProvider extends ActivityLifecycleCompat implements IReportTaskProvider {

    private final ReportTaskConnection taskConnection;

    public ReportTaskProvider(Context context) {
        super(context);
        this.taskConnection = new ReportTaskConnection();
        // BIND_AUTO_CREATE creates the service if needed. A send made before onServiceConnected is
        // dropped by the connection.
        ServiceHelper.bindService(ReportTaskService.class, taskConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void finish() {
        // Unbinding is attempted only while the service is reported running.
        if (ServiceHelper.isServiceRunning(ReportTaskService.class)) {
            ServiceHelper.unbindService(taskConnection);
        }
    }

    @Override
    protected void onDestroy(Activity activity) {
        super.onDestroy(activity);
        // Every destroy callback delivered by the lifecycle base releases the binding.
        finish();
    }

    @Override
    public void send(int state) {
        taskConnection.send(state);
    }
}
