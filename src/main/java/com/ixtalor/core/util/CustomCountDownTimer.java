package com.ixtalor.core.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A count-down whose callbacks run on the UI thread. onTick gets the whole seconds remaining, so
 * (60000, 1000) ticks 60, 59, ... 1 and then finishes.
 */
public class CustomCountDownTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long millisInFuture;
    private final long interval;
    private Callback callback;
    private long stopTime;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long left = stopTime - SystemClock.elapsedRealtime();
            if (left <= 0) {
                if (callback != null) callback.onFinish();
                return;
            }
            if (callback != null) callback.onTick((left + 500) / 1000);
            handler.postDelayed(this, Math.min(interval, left));
        }
    };

    public CustomCountDownTimer(long millisInFuture, long interval) {
        this.millisInFuture = millisInFuture;
        this.interval = interval;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Starts from the full time again, also while running.
     */
    public void start() {
        cancel();
        stopTime = SystemClock.elapsedRealtime() + millisInFuture;
        handler.post(tick);
    }

    public void cancel() {
        handler.removeCallbacks(tick);
        stopTime = 0;
    }

    /**
     * Stops a running count-down and calls onFinish at once, so the callback restores what onTick
     * changed. Does nothing when the count-down is not running.
     */
    public void finish() {
        boolean running = stopTime > SystemClock.elapsedRealtime();
        cancel();
        if (running && callback != null) callback.onFinish();
    }

    public interface Callback {
        void onTick(long secondsUntilFinished);

        void onFinish();
    }
}
