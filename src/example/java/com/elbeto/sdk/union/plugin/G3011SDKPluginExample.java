package com.elbeto.sdk.union.plugin;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;

import com.ixtalor.core.provider.ApplicationWrapper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import xtserver.XtServerStandIn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The union host's part, and no more: it loads G3011SDKPlugin into a plain game activity, asks it
 * to log in, and shows where the player now stands and what the host was told.
 */
@RunWith(RobolectricTestRunner.class)
public class G3011SDKPluginExample {

    /** The game's own activity. */
    public static class GameActivity extends Activity {
    }

    @Test
    public void loginFromTheHost() throws Exception {
        // Started before anything else and stopped only in main, after every test has run.
        XtServerStandIn.start();
        // The system starts the manifest's providers before the first activity.
        Robolectric.setupContentProvider(ApplicationWrapper.class, "com.jz.h5game.zzcq.applicationwrapper");
        // setup() takes the activity through create, start and resume, so it can host fragments.
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

        // The plugin is built on the application context; the activity is handed over separately
        // before onCreate and login.
        G3011SDKPlugin plugin = new G3011SDKPlugin(activity.getApplicationContext());
        plugin.setCurrentActivity(activity);
        plugin.onCreate(activity);
        plugin.login(activity);

        // On the main thread register runs at once; the loop waits for the privacy prompt to show.
        List<Fragment> shown = List.of();
        // Up to 200 rounds of 20 ms, about 4 s in all, stopping as soon as a fragment shows.
        for (int i = 0; i < 200 && shown.isEmpty(); i++) {
            Thread.sleep(20);
            // Runs whatever worker threads have posted to the main looper since the last round.
            shadowOf(Looper.getMainLooper()).idle();
            shown = activity.getFragmentManager().getFragments();
        }
        for (Fragment fragment : shown) {
            System.out.println("SDK dialog now showing: " + fragment.getClass().getSimpleName());
        }
        System.out.println("Union host notified: " + plugin.getNotifications());
        assertFalse("no SDK dialog showed", shown.isEmpty());
        // An empty notification list means no failure reached the host.
        assertTrue("the host was told of a failure", plugin.getNotifications().isEmpty());
    }

    /**
     * Runs the test without an external runner; the exit code is 0 only when every test passed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(G3011SDKPluginExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.toString());
            System.out.println(failure.getTrace());
        }
        XtServerStandIn.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
