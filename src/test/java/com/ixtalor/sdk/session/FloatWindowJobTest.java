/*
 * Follows the float button through one session on a simulated clock. The game tries to show it in
 * its init callback, login then shows it, and the test replays a drag, two waits, a tap and three
 * shakes. Touch events go straight to the window view, and shakes are fed to an accelerometer
 * added to the shadow SensorManager. The button's position and state are read from its window
 * layout params, visibility and alpha.
 */
package com.ixtalor.sdk.session;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.ixtalor.core.window.FloatWindowParentLayout;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.ui.menu.MenuFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.SensorEventBuilder;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The float button shown after the gate, dragged to the edge, tapped to open the menu, and
 * toggled by a shake.
 */
public class FloatWindowJobTest extends SessionHarness {

    /**
     * Builds a one-off MotionEvent at the current uptime, dispatches it and recycles it. Only the
     * differences between events move the button: DOWN at (10, 200) then MOVE to (60, 260) shifts
     * the window by (50, 60).
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private void shake(ShadowSensorManager sensors, Sensor accelerometer) {
        // Advances the clock two seconds before each reading, so successive shakes in the test are
        // always at least two seconds apart. The reading is 30 on x with 9.8 on z, and settle lets
        // the toggle apply before the caller checks.
        pass(Duration.ofSeconds(2));
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{30f, 0f, 9.8f}).build());
        settle();
    }

    @Test
    public void floatButtonIsDraggedToTheEdgeTappedForTheMenuAndToggledByAShake() {
        SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(manager);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        // A game showing the button in its init callback, before the window exists, gets nothing.
        Heard heard = new Heard() {
            @Override
            public void onInitSuccess() {
                XTApiManager.with().showFloatWindow(true);
                super.onInitSuccess();
            }
        };
        XTApiManager.with().register(activity, "xt_config.json", heard);
        waitFor("init", () -> heard.has("initSuccess"));
        settle();
        assertFalse("hidden until login", XTApiManager.with().isShowingFloatWindow());
        loginAsSeededPlayer(heard);
        assertTrue(XTApiManager.with().isShowingFloatWindow());
        pass(Duration.ofSeconds(5));

        FloatWindowParentLayout button = windowView(FloatWindowParentLayout.class);
        assertNotNull("no float window", button);
        assertEquals(View.VISIBLE, button.getVisibility());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
        int width = button.getWidth();
        int x = params.x;
        int y = params.y;
        // params.x and params.y are read before the drag so the asserts below can check the exact
        // (50, 60) shift.
        touch(button, MotionEvent.ACTION_DOWN, 10, 200);
        touch(button, MotionEvent.ACTION_MOVE, 60, 260);
        assertEquals(x + 50, params.x);
        assertEquals(y + 60, params.y);
        // An UP after a MOVE counts as a drag, so no menu opens. One second later the button sits
        // at x 0, the left edge. Four seconds after that it is half off screen at -width / 2 with
        // alpha 0.5.
        touch(button, MotionEvent.ACTION_UP, 60, 260);
        settle();
        assertNull("a drag is no tap", shown(MenuFragment.class));
        pass(Duration.ofSeconds(1));
        assertEquals("snapped to the left edge", 0, params.x);
        pass(Duration.ofSeconds(4));
        assertEquals("half hidden", -width / 2, params.x);
        assertEquals(0.5f, button.getAlpha(), 0.01f);

        // DOWN and UP at the same point with no MOVE count as a tap, which opens MenuFragment.
        touch(button, MotionEvent.ACTION_DOWN, 30, 20);
        touch(button, MotionEvent.ACTION_UP, 30, 20);
        assertNotNull(await(MenuFragment.class));

        // The first shake hides the button (GONE) and the second shows it again. After logout, a
        // shake no longer brings it back.
        shake(sensors, accelerometer);
        assertFalse(XTApiManager.with().isShowingFloatWindow());
        assertEquals(View.GONE, button.getVisibility());
        shake(sensors, accelerometer);
        assertTrue(XTApiManager.with().isShowingFloatWindow());
        XTApiManager.with().logout();
        assertFalse(XTApiManager.with().isShowingFloatWindow());
        shake(sensors, accelerometer);
        assertFalse("a shake shows nothing while logged out", XTApiManager.with().isShowingFloatWindow());
    }
}
