package com.ixtalor.sdk.session;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ixtalor.core.http.RequestParams;
import com.ixtalor.core.util.KeyValue;
import com.ixtalor.sdk.JobHarness;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.addiction.AntiAddictionAlertDialog;
import com.ixtalor.sdk.data.AuthResult;
import com.ixtalor.sdk.data.api.HttpLoggerWrapper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.URI;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the after-login jobs share: the game's real-name and logout listeners, the SDK's alert
 * activities, its services and requests, and a second game process on the same device.
 */
public abstract class SessionHarness extends JobHarness {

    /** What the game hears from the real-name gate. */
    protected final List<AuthResult> realNames = new CopyOnWriteArrayList<>();
    /** What the game hears from logouts. */
    protected final List<Integer> logouts = new CopyOnWriteArrayList<>();
    private final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    /**
     * setServices replaces the whole list, so every service served so far is kept here and passed
     * each time.
     */
    private final List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();

    /** The game sets its listeners before it logs in, as the plug-in does on init. */
    protected void listen() {
        // Listeners live in SDK statics, so restartProcess sets them again.
        XTApiManager.with().setOnRealNameAuthCallbacks(realNames::add);
        XTApiManager.with().setOnLogoutCallback(logouts::add);
    }

    /** What System.exit was called with, caught instead of ending the test JVM. */
    private static final class ExitCalled extends SecurityException {
        final int status;

        ExitCalled(int status) {
            this.status = status;
        }
    }

    /** Runs the call with System.exit trapped and returns the status it was called with. */
    @SuppressWarnings("removal")
    protected static int trapExit(Runnable call) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Both checkPermission overrides allow everything, including restoring the previous
            // manager below. Only exit is trapped.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitCalled(status);
            }
        });
        try {
            call.run();
        } catch (ExitCalled exit) {
            // The call returns the status only when it reached System.exit. A normal return falls
            // through to the AssertionError.
            return exit.status;
        } finally {
            // Restored in finally, so later code runs without the trap even when the call throws
            // something else.
            System.setSecurityManager(previous);
        }
        throw new AssertionError("the process did not end");
    }

    /** The SDK alert activity started last, as the system brings it up, or fails when none was. */
    protected Activity nextAlert() {
        Activity alert = startedActivity(activity, AntiAddictionAlertDialog.class);
        settle();
        return alert;
    }

    protected void tap(Activity screen, String id) {
        view(screen, id).performClick();
        settle();
    }

    /**
     * Lets the system create the SDK's service when it is bound and list it as running, as a device
     * does (Robolectric hands a bound connection no binder of its own).
     */
    protected <S extends Service> S serveBinding(Class<S> type) {
        Application app = RuntimeEnvironment.getApplication();
        S service = Robolectric.setupService(type);
        ComponentName name = new ComponentName(app, type);
        // Binding that intent hands back the served object's own binder, so the SDK talks to this
        // instance.
        shadowApp().setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), name, service.onBind(new Intent()));
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = name;
        running.add(info);
        // The SDK can then find its service among the running ones, as it would on a device.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
        return service;
    }

    /** Records what the SDK posts, through its request log: the path and the form of each request. */
    protected void recordRequests() throws Exception {
        // The SDK's request log is the static field named "wrapper"; renaming it breaks this with
        // NoSuchFieldException.
        Field wrapper = HttpLoggerWrapper.class.getDeclaredField("wrapper");
        wrapper.setAccessible(true);
        wrapper.set(null, new HttpLoggerWrapper() {
            @Override
            public void onStart(RequestParams params) {
                // The normal logging still runs.
                super.onStart(params);
                Map<String, String> form = new HashMap<>();
                // Only the path is kept, so the host does not matter. A body field named "path"
                // would overwrite it, since body fields go in after.
                form.put("path", URI.create(params.getUri()).getPath());
                // String.valueOf writes a null body value as "null".
                for (KeyValue kv : params.getBodyParams()) form.put(kv.key, String.valueOf(kv.value));
                requests.add(form);
            }
        });
    }

    /** The forms posted to that path so far. */
    protected List<Map<String, String>> sent(String path) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> form : requests) if (form.get("path").equals(path)) found.add(form);
        return found;
    }

    /** A posted role report's fields, joined by | in the order listed here. */
    protected static String roleFields(Map<String, String> form) {
        // String.join writes a missing field as "null". For example, a form lacking "extend" ends
        // in "|null", so absent fields still show in a comparison.
        return String.join("|", form.get("serverid"), form.get("servername"), form.get("roleid"), form.get("rolename"),
                form.get("rolelevel"), form.get("roleviplevel"), form.get("rolegold"), form.get("rolediamond"),
                form.get("roleprofession"), form.get("reincarnationlevel"), form.get("combat"), form.get("extend"));
    }

    /** Moves the main looper's clock on, running what falls due, while requests complete. */
    protected void pass(Duration time) {
        // idleFor runs tasks posted with delays up to the given time, such as the 500 ms logout
        // post. settle then lets the requests they start complete.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        settle();
    }

    /**
     * The game's process ends and the game starts again on the same device: the SDK's statics are
     * gone, its databases, preferences and the server stay. Nothing of the old process runs on.
     */
    protected void restartProcess() throws Exception {
        // The recorder is installed again because the new process has a fresh static log.
        startGameProcess();
        listen();
        recordRequests();
    }
}
