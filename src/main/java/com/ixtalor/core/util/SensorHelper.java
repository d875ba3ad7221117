/*
 * Registers itself for the default accelerometer as soon as it is constructed. It turns each
 * reading into a multiple of Earth's gravity and calls the listener when a reading passes the
 * threshold and the cooldown has elapsed. The owner must call onDestroy to unregister, or the
 * sensor manager keeps delivering events to this object.
 */
package com.ixtalor.core.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Reports shakes of the device: an acceleration above 2.5 g, at most once per 1.5 seconds.
 */
public class SensorHelper implements SensorEventListener {
    private static final float SHAKE_G_FORCE = 2.5f;
    private static final long SHAKE_INTERVAL_MILLIS = 1500;
    private final SensorManager sensorManager;
    private OnSensorEventListener listener;
    private long lastShakeTime;

    public SensorHelper(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // A device without an accelerometer never reports a shake.
        if (accelerometer != null) sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
    }

    public void setOnSensorEventListener(OnSensorEventListener listener) {
        this.listener = listener;
    }

    public void onDestroy() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // This is the length of the acceleration vector divided by standard gravity, so a device
        // at rest reads about 1 g. For example, (20, 15, 10) m/s² gives sqrt(725) ≈ 26.9, and 26.9
        // / 9.81 ≈ 2.74 g, which counts as a shake.
        double gForce = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
        // elapsedRealtime counts from boot and is unaffected by wall-clock changes. Because
        // lastShakeTime starts at 0, the first shake passes once the device has been up for more
        // than 1.5 s.
        long now = SystemClock.elapsedRealtime();
        if (gForce > SHAKE_G_FORCE && now - lastShakeTime > SHAKE_INTERVAL_MILLIS) {
            lastShakeTime = now;
            if (listener != null) listener.onSensorEvent();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public interface OnSensorEventListener {
        void onSensorEvent();
    }
}
