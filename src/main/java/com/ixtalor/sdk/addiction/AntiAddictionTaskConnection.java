/*
 * Connects the provider to AntiAddictionTaskService: once bound it keeps the service instance,
 * hands it the stored worker callback and forwards startTask calls, silently dropping any call
 * made before the connection completes.
 */
package com.ixtalor.sdk.addiction;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * This is the XT Channel SDK Anti Addiction Task Connection.
 */
@SuppressWarnings("FieldCanBeLocal")
public class AntiAddictionTaskConnection implements ServiceConnection {

    private AntiAddictionTaskService taskService;
    private OnAntiAddictionWorkerCallback taskServiceCallback;

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Only the local AntiAddictionBinder is accepted; any other binder leaves taskService
        // null, so startTask keeps doing nothing.
        if (service instanceof AntiAddictionTaskService.AntiAddictionBinder) {
            AntiAddictionTaskService.AntiAddictionBinder binder = (AntiAddictionTaskService.AntiAddictionBinder) service;
            taskService = binder.getService();
            // A callback set after this point is never passed to the service, because
            // setTaskServiceCallback only stores it.
            if (taskServiceCallback != null) {
                taskService.setOnAntiAddictionCallback(taskServiceCallback);
            }
        }
    }

    /**
     * Nothing is cleared on disconnect, so taskService keeps its last reference and startTask
     * still calls it.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    public void setTaskServiceCallback(OnAntiAddictionWorkerCallback onAntiAddictionCallback) {
        this.taskServiceCallback = onAntiAddictionCallback;
    }

    public void startTask(boolean identity, boolean isDelay) {
        // Calls made before onServiceConnected are dropped, not queued.
        if (taskService != null) {
            taskService.startTask(identity, isDelay);
        }
    }
}
