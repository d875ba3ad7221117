/*
 * Main-thread Handler that passes the dialog's two message codes to runnables set by the caller:
 * ACTION_TASK_WHAT runs the task callback and ACTION_TIMEOUT_WHAT runs the timeout callback. A
 * message whose runnable is still null is ignored.
 */
package com.ixtalor.sdk.ui.payment;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class ScanQRCodePayHandler extends Handler {

    private Runnable onTaskCallback;
    private Runnable onTimeoutCallback;

    public ScanQRCodePayHandler() {
        super(Looper.getMainLooper());
        removeMessages(ScanQRCodePayDialog.ACTION_TASK_WHAT);
        removeMessages(ScanQRCodePayDialog.ACTION_TIMEOUT_WHAT);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == ScanQRCodePayDialog.ACTION_TASK_WHAT && onTaskCallback != null) {
            onTaskCallback.run();
            return;
        }

        // Any other message code, or a matching code with no runnable set, does nothing.
        if (msg.what == ScanQRCodePayDialog.ACTION_TIMEOUT_WHAT && onTimeoutCallback != null) {
            onTimeoutCallback.run();
        }
    }

    public void setOnTaskCallback(Runnable onTaskCallback) {
        this.onTaskCallback = onTaskCallback;
    }

    public void setTimeoutCallback(Runnable onTimeoutCallback) {
        this.onTimeoutCallback = onTimeoutCallback;
    }
}
