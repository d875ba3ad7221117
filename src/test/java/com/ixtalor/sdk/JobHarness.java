package com.ixtalor.sdk;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixtalor.core.provider.ApplicationWrapper;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.sdk.data.AuthResult;
import com.ixtalor.sdk.ui.agreement.PermissionsPromptDialog;
import com.ixtalor.sdk.ui.auth.AccountLoginFragment;
import com.ixtalor.sdk.ui.auth.AuthSwitcherDialog;
import com.ixtalor.sdk.ui.auth.QuickLoginFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import xtserver.XtServerStandIn;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What every job test starts from: a fresh process (the SDK's singletons cleared, the manifest's
 * ApplicationWrapper provider started as the system starts it), the XT server stand-in, and a
 * plain game activity. Screens are found as the player sees them and driven by their ids.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobHarness {

    /** The game's own activity: the SDK needs nothing from it. */
    public static class GameActivity extends Activity {
    }

    /** Classes whose static state lives as long as the process. */
    private static final String[] SINGLETONS = {
            "com.ixtalor.sdk.XTApiManager", "com.ixtalor.sdk.data.db.AccountManager",
            "com.ixtalor.sdk.data.db.OptionManager", "com.ixtalor.core.db.DbManagerImpl",
            "com.ixtalor.core.content.LocalBroadcastManager", "com.ixtalor.sdk.ui.auth.UserApiDispatcher",
            "com.ixtalor.sdk.ui.payment.PayResultDispatcher", "com.ixtalor.sdk.addiction.AntiAddictionAlertDispatcher",
            "com.ixtalor.sdk.data.api.ClientRequest", "com.ixtalor.sdk.data.api.HttpLoggerWrapper",
            "com.ixtalor.core.image.ImageManagerImpl", "com.ixtalor.core.provider.ApplicationWrapper",
            "com.ixtalor.sdk.ui.wallet.WalletFragment", "com.ixtalor.core.channel.ChannelReader",
    };

    /** A password new players sign up with. */
    protected static final String NEW_PLAYER_PASSWORD = "abc12345";

    /**
     * Started once per test; startGameProcess alone keeps the same server, so what was stored
     * before a restart is still there.
     */
    protected XtServerStandIn server;
    protected ActivityController<GameActivity> controller;
    protected GameActivity activity;
    /**
     * Activities built by startedActivity, kept so destroyFinished can end them.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void startProcess() throws Exception {
        // The server is up before the process starts, so the SDK's first requests reach it.
        server = XtServerStandIn.start();
        startGameProcess();
    }

    /**
     * The game's process starts on this device: the SDK's statics are cleared, the system starts
     * the manifest's provider, then the game's activity. Databases, preferences and the server stay.
     */
    protected void startGameProcess() throws Exception {
        // Cleared first: ApplicationWrapper is on the list, so clearing after the provider starts
        // would wipe whatever its start set. A name not on the classpath fails here with
        // ClassNotFoundException.
        for (String name : SINGLETONS) clearStatics(Class.forName(name));
        // The authority is the one the manifest declares, so the provider is registered as the
        // system would register it.
        Robolectric.setupContentProvider(ApplicationWrapper.class, "com.jz.h5game.zzcq.applicationwrapper");
        // setup() takes the activity through create, start and resume, as a launch does.
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopServer() {
        // The server ends with each test, so none of its data leaks into the next.
        XtServerStandIn.stop();
    }

    /**
     * Clears the state a process gathers and keeps its constants. An unmodifiable collection in a
     * static field makes clear() throw.
     */
    private static void clearStatics(Class<?> type) throws Exception {
        for (Field field : type.getDeclaredFields()) {
            // Primitives and strings are constants the process starts with, not state it gathers.
            if (!Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive() || field.getType() == String.class) continue;
            field.setAccessible(true);
            Object value = field.get(null);
            // Collections and maps are emptied in place, which works even when the field is final.
            // Other final fields that are not the class's own instance are left as they are.
            if (value instanceof Collection) {
                ((Collection<?>) value).clear();
            } else if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            } else if (!Modifier.isFinal(field.getModifiers())) {
                // Non-final references are nulled, as they were before first use.
                field.set(null, null);
            } else if (value != null && value.getClass() == type) {
                // A final instance: its own cached state is cleared instead.
                for (Field cached : type.getDeclaredFields()) {
                    if (Modifier.isStatic(cached.getModifiers()) || Modifier.isFinal(cached.getModifiers())) continue;
                    cached.setAccessible(true);
                    // Primitive fields keep their values: setting null on a primitive throws
                    // IllegalArgumentException.
                    if (!cached.getType().isPrimitive()) cached.set(value, null);
                }
            }
        }
    }

    /** Runs the main looper until the condition holds, while the worker threads do their part. */
    protected void waitFor(String what, BooleanSupplier condition) {
        // Ten seconds of real time: worker threads run on the wall clock, not on the looper's
        // clock.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Main-looper tasks run only when the test thread idles the looper; results from the
            // workers arrive as such posts.
            shadowOf(Looper.getMainLooper()).idle();
            // Checked after each idle, so a condition that already holds returns without sleeping.
            // The deadline is tested only after a failed check.
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                // A short real sleep gives the worker threads time to post.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the main looper run what is due now and what the timers post in the next moment. */
    protected void settle() {
        // Ten rounds of idle plus a 20 ms sleep, about 200 ms of real time. The looper's clock
        // does not move, so delayed posts stay pending until later().
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Moves the main looper's clock on, running what falls due (timers, the 3 s auto login, tap guards). */
    protected static void later(long millis) {
        // Negative durations become 0, so a caller may pass a target the clock has already passed,
        // as in asked + 2900 - now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, millis)));
    }

    /** The shown fragment of that class, looked for in the activity and every child manager. */
    protected <F extends Fragment> F shown(Class<F> type) {
        return find(activity.getFragmentManager(), type);
    }

    /** The shown fragment of that class in this manager or any child manager. */
    protected static <F extends Fragment> F find(FragmentManager manager, Class<F> type) {
        // Copied, so both loops work on one snapshot even if a click changes the manager.
        List<Fragment> fragments = new ArrayList<>(manager.getFragments());
        // This manager's own fragments are searched before any child manager, so a shown match
        // here wins over a nested one.
        for (Fragment fragment : fragments) {
            if (type.isInstance(fragment) && fragment.isAdded() && !fragment.isHidden()) return type.cast(fragment);
        }
        for (Fragment fragment : fragments) {
            // Detached fragments are skipped. Hidden but added fragments are still searched for
            // children.
            if (!fragment.isAdded()) continue;
            F found = find(fragment.getChildFragmentManager(), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Waits for a screen of that class to show. */
    protected <F extends Fragment> F await(Class<F> type) {
        return await(activity, type);
    }

    /** Waits for a dialog or screen of that class to show in the given activity. */
    protected <F extends Fragment> F await(Activity host, Class<F> type) {
        waitFor(type.getSimpleName(), () -> {
            F found = find(host.getFragmentManager(), type);
            // A fragment counts only once its view exists, because tests click its views by id
            // right after.
            return found != null && found.getView() != null;
        });
        // Looked up again, since the result found inside the condition cannot leave it.
        return find(host.getFragmentManager(), type);
    }

    /** The first view of that class in the windows added to the window manager, e.g. the float button. */
    protected <V extends View> V windowView(Class<V> type) {
        // Views added straight to the window manager, such as the float button, are not in the
        // activity's view tree.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        for (View root : windows.getViews()) {
            V found = find(root, type);
            if (found != null) return found;
        }
        return null;
    }

    /** The first view of that class in this view's tree. */
    protected static <V extends View> V find(View view, Class<V> type) {
        // Depth first, and the root itself counts.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    protected static <V extends View> V view(View root, String id) {
        // A missing view fails here with its id name, rather than as a NullPointerException in the
        // caller.
        V view = root.findViewById(ResHelper.getId(root.getContext(), id));
        if (view == null) fail("no view " + id);
        return view;
    }

    protected static <V extends View> V view(Fragment screen, String id) {
        return view(screen.getView(), id);
    }

    protected static <V extends View> V view(Activity screen, String id) {
        return view(screen.getWindow().getDecorView(), id);
    }

    protected static void click(Fragment screen, String id) {
        view(screen, id).performClick();
    }

    /** A tap after a moment: single-click buttons ignore taps within 500 ms of the one before. */
    protected static void tap(View button) {
        // 600 ms on the looper's clock clears the 500 ms guard.
        later(600);
        button.performClick();
    }

    protected static void tap(Fragment screen, String id) {
        tap(view(screen, id));
    }

    /** Taps the back arrow of a screen's toolbar. */
    protected static void back(Fragment screen, String toolbarId) {
        ViewGroup bar = view(screen, toolbarId);
        // Every ImageButton directly under the toolbar is clicked; the back arrow is such a child.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        }
    }

    protected static void type(Fragment screen, String id, String text) {
        TextView field = view(screen, id);
        field.setText(text);
    }

    protected static String text(View root, String id) {
        return ((TextView) view(root, id)).getText().toString();
    }

    protected static String text(Fragment screen, String id) {
        return text(screen.getView(), id);
    }

    protected static String text(Activity screen, String id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    protected static boolean visible(View root, String id) {
        return view(root, id).getVisibility() == View.VISIBLE;
    }

    protected static boolean visible(Fragment screen, String id) {
        return visible(screen.getView(), id);
    }

    protected static boolean visible(Activity screen, String id) {
        return visible(screen.getWindow().getDecorView(), id);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected void awaitToast(String text) {
        waitFor("toast " + text, () -> text.equals(toast()));
    }

    /** What the player last copied. */
    protected String clipboard() {
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // Throws if nothing was copied, because there is no primary clip.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    protected static ShadowApplication shadowApp() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /** The activity the caller started, built as the system would build it. */
    protected <A extends Activity> A startedActivity(Activity caller, Class<A> type) {
        // Takes the next started intent off the queue, so each call sees a different one.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        if (intent == null) fail("no activity started");
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built with that intent, so the new activity's getIntent() returns it.
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** The system destroys finished activities soon after; Robolectric leaves that to the test. */
    protected void destroyFinished() {
        // Iterates a copy because finished controllers are removed from the list.
        for (ActivityController<?> controller : new ArrayList<>(started)) {
            if (!controller.get().isFinishing()) continue;
            controller.pause().stop().destroy();
            started.remove(controller);
        }
    }

    /** Delivers the system's answer to a permission request the way the framework does: as the activity result. */
    protected void answerPermissionRequest(ShadowActivity.IntentForResult request, int result) {
        // Every requested permission gets the same answer. A request without the names extra
        // throws here.
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        // RESULT_OK with the names and results is how the framework hands the answer to a
        // permission request back to the activity.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /**
     * A form post straight to the stand-in, as another client of the platform (the 3011 app, the
     * menu) makes it: to a path of the stand-in or to a full URL such as HostConstants holds.
     */
    protected JSONObject post(String url, String... keysAndValues) throws Exception {
        StringBuilder form = new StringBuilder();
        // Arguments come as key, value pairs, and an odd count throws on the last key. Only values
        // are URL-encoded, e.g. "a b" is sent as "a+b".
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (form.length() > 0) form.append('&');
            form.append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], UTF_8));
        }
        // A path starting with "/" goes to the server's base URL; anything else is used as it is.
        HttpURLConnection conn = (HttpURLConnection) new URL(url.startsWith("/") ? server.baseUrl() + url : url).openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.toString().getBytes(UTF_8));
        }
        // The body must be JSON. A non-2xx status makes getInputStream throw an IOException.
        return new JSONObject(new String(conn.getInputStream().readAllBytes(), UTF_8));
    }

    /** Grants the permissions that the privacy prompt asks for, as a player would on the system dialog. */
    protected void grantPromptPermissions() {
        shadowApp().grantPermissions(PermissionsPromptDialog.PERMISSION);
    }

    /** Records what the game hears from the SDK's callbacks. */
    protected static class Heard implements XTApiCallbacks.OnInitCallbacks, XTApiCallbacks.OnAuthCallbacks {
        /**
         * Callbacks append here; tests read it through has() or after a waitFor.
         */
        public final List<String> events = new ArrayList<>();
        public AuthResult auth;

        @Override
        public void onInitSuccess() {
            events.add("initSuccess");
        }

        @Override
        public void onInitFailure(String msg) {
            events.add("initFailure " + msg);
        }

        @Override
        public void onAuthSuccess(AuthResult authResult) {
            auth = authResult;
            events.add("authSuccess " + authResult.getUid());
        }

        @Override
        public void onAuthFailure(String msg) {
            events.add("authFailure " + msg);
        }

        @Override
        public void onDeclinePrivacyAgreement() {
            events.add("declinePrivacyAgreement");
        }

        /**
         * Prefix match: "auth" holds for both authSuccess and authFailure.
         */
        public boolean has(String prefix) {
            for (String event : new ArrayList<>(events)) if (event.startsWith(prefix)) return true;
            return false;
        }
    }

    /** The game registers with the config asset and init completes. */
    protected Heard register() {
        Heard heard = new Heard();
        XTApiManager.with().register(activity, "xt_config.json", heard);
        // Any first event ends the wait, failure as well as success.
        waitFor("init", () -> !heard.events.isEmpty());
        return heard;
    }

    /** The player accepts the privacy prompt that a login call brings up, granting its permissions. */
    protected void acceptPrivacyPrompt() {
        PermissionsPromptDialog prompt = await(PermissionsPromptDialog.class);
        grantPromptPermissions();
        click(prompt, "xt_permissions_prompt_confirm");
    }

    /** Types into the login dialog's account tab and taps 登录. */
    protected void accountLogin(String account, String password) {
        click(await(AuthSwitcherDialog.class), "xt_account_login");
        AccountLoginFragment tab = await(AccountLoginFragment.class);
        type(tab, "xt_edit_account", account);
        type(tab, "xt_edit_password", password);
        click(tab, "xt_tv_login");
    }

    /** The seeded player's part of a login: the privacy prompt, then the account tab. */
    protected void seededPlayerLogsIn() {
        acceptPrivacyPrompt();
        accountLogin("xtdemo01", "demo1234");
    }

    /** A new player signs up on the login dialog's quick-register tab with its generated name. */
    protected void signUpOnQuickRegisterTab() {
        click(await(AuthSwitcherDialog.class), "xt_quick_register");
        QuickLoginFragment tab = await(QuickLoginFragment.class);
        // Registering needs the generated name, which arrives after the tab shows.
        waitFor("generated name", () -> !text(tab, "xt_edit_account").isEmpty());
        type(tab, "xt_edit_password", NEW_PLAYER_PASSWORD);
        click(tab, "xt_tv_register");
    }

    /**
     * As a player runs them: register, accept the privacy prompt, and log in on
     * the account tab with the stand-in's seeded player, who has a default small account.
     */
    protected Heard loginAsSeededPlayer() {
        Heard heard = register();
        loginAsSeededPlayer(heard);
        return heard;
    }

    /** The seeded player's login after the game's own register. */
    protected void loginAsSeededPlayer(Heard heard) {
        XTApiManager.with().login(heard);
        seededPlayerLogsIn();
        // Waits on either outcome. The new player's login below waits on success only, so a
        // failure there runs to the timeout.
        waitFor("login", () -> heard.has("auth"));
        settle();
    }

    /** A new player registers on the quick-register tab and is logged in, not real-named. */
    protected Heard loginAsNewPlayer() {
        Heard heard = register();
        loginAsNewPlayer(heard);
        return heard;
    }

    /** The new player's quick registration after the game's own register. */
    protected void loginAsNewPlayer(Heard heard) {
        XTApiManager.with().login(heard);
        acceptPrivacyPrompt();
        signUpOnQuickRegisterTab();
        waitFor("login", () -> heard.has("authSuccess"));
        settle();
    }
}
