package com.ixtalor.core.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Schedules numbered tasks on the main looper and hands each one to the callbacks when it is due.
 */
public class ActionTaskHandler extends Handler {
    private OnTaskCallbacks callbacks;

    public ActionTaskHandler() {
        super(Looper.getMainLooper());
    }

    /**
     * Read when a task is due, so it may be set after startTask.
     */
    public void setCallbacks(OnTaskCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * what identifies the task. Scheduling the same what twice runs it twice, and removeTask drops
     * every pending copy.
     */
    public void startTask(int what, long delayMillis) {
        sendEmptyMessageDelayed(what, delayMillis);
    }

    public void removeTask(int what) {
        removeMessages(what);
    }

    @Override
    public void handleMessage(Message msg) {
        // A task that comes due while no callbacks are set is dropped.
        if (callbacks != null) callbacks.onTask(msg);
    }

    public interface OnTaskCallbacks {
        void onTask(Message msg);
    }
}
