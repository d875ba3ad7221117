package com.ixtalor.sdk;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixtalor.core.provider.ApplicationWrapper;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.sdk.data.AuthResult;
import com.ixtalor.sdk.ui.agreement.PermissionsPromptDialog;
import com.ixtalor.sdk.ui.auth.AccountLoginFragment;
import com.ixtalor.sdk.ui.auth.AuthSwitcherDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import xtserver.XtServerStandIn;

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

    protected XtServerStandIn server;
    protected ActivityController<GameActivity> controller;
    protected GameActivity activity;

    @Before
    public void startProcess() throws Exception {
        for (String name : SINGLETONS) clearStatics(Class.forName(name));
        Robolectric.setupContentProvider(ApplicationWrapper.class, "com.jz.h5game.zzcq.applicationwrapper");
        server = XtServerStandIn.start();
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopServer() {
        XtServerStandIn.stop();
    }

    private static void clearStatics(Class<?> type) throws Exception {
        for (Field field : type.getDeclaredFields()) {
            // Primitives and strings are constants the process starts with, not state it gathers.
            if (!Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive() || field.getType() == String.class) continue;
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof Collection) {
                ((Collection<?>) value).clear();
            } else if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            } else if (!Modifier.isFinal(field.getModifiers())) {
                field.set(null, null);
            } else if (value != null && value.getClass() == type) {
                // A final instance: its own cached state is cleared instead.
                for (Field cached : type.getDeclaredFields()) {
                    if (Modifier.isStatic(cached.getModifiers()) || Modifier.isFinal(cached.getModifiers())) continue;
                    cached.setAccessible(true);
                    if (!cached.getType().isPrimitive()) cached.set(value, null);
                }
            }
        }
    }

    /** Runs the main looper until the condition holds, while the worker threads do their part. */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the main looper run what is due now and what the timers post in the next moment. */
    protected void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The shown fragment of that class, looked for in the activity and every child manager. */
    protected <F extends Fragment> F shown(Class<F> type) {
        return find(activity.getFragmentManager(), type);
    }

    private static <F extends Fragment> F find(FragmentManager manager, Class<F> type) {
        List<Fragment> fragments = new ArrayList<>(manager.getFragments());
        for (Fragment fragment : fragments) {
            if (type.isInstance(fragment) && fragment.isAdded() && !fragment.isHidden()) return type.cast(fragment);
        }
        for (Fragment fragment : fragments) {
            if (!fragment.isAdded()) continue;
            F found = find(fragment.getChildFragmentManager(), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Waits for a screen of that class to show. */
    protected <F extends Fragment> F await(Class<F> type) {
        waitFor(type.getSimpleName(), () -> shown(type) != null && shown(type).getView() != null);
        return shown(type);
    }

    protected static <V extends View> V view(View root, String id) {
        V view = root.findViewById(ResHelper.getId(root.getContext(), id));
        if (view == null) fail("no view " + id);
        return view;
    }

    protected static <V extends View> V view(Fragment screen, String id) {
        return view(screen.getView(), id);
    }

    protected static void click(Fragment screen, String id) {
        view(screen, id).performClick();
    }

    protected static void type(Fragment screen, String id, String text) {
        TextView field = view(screen, id);
        field.setText(text);
    }

    protected static String text(Fragment screen, String id) {
        return ((TextView) view(screen, id)).getText().toString();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Grants the permissions that the privacy prompt asks for, as a player would on the system dialog. */
    protected void grantPromptPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionsPromptDialog.PERMISSION);
    }

    /** Records what the game hears from the SDK's callbacks. */
    protected static class Heard implements XTApiCallbacks.OnInitCallbacks, XTApiCallbacks.OnAuthCallbacks {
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

        public boolean has(String prefix) {
            for (String event : new ArrayList<>(events)) if (event.startsWith(prefix)) return true;
            return false;
        }
    }

    /** Job 1: the game registers with the config asset and init completes. */
    protected Heard register() {
        Heard heard = new Heard();
        XTApiManager.with().register(activity, "xt_config.json", heard);
        waitFor("init", () -> !heard.events.isEmpty());
        return heard;
    }

    /**
     * Jobs 1, 3, 4 and 6 as a player runs them: register, accept the privacy prompt, and log in on
     * the account tab with the stand-in's seeded player, who has a default small account.
     */
    protected Heard loginAsSeededPlayer() {
        Heard heard = register();
        XTApiManager.with().login(heard);
        PermissionsPromptDialog prompt = await(PermissionsPromptDialog.class);
        grantPromptPermissions();
        click(prompt, "xt_permissions_prompt_confirm");
        click(await(AuthSwitcherDialog.class), "xt_account_login");
        AccountLoginFragment tab = await(AccountLoginFragment.class);
        type(tab, "xt_edit_account", "xtdemo01");
        type(tab, "xt_edit_password", "demo1234");
        click(tab, "xt_tv_login");
        waitFor("login", () -> heard.has("auth"));
        settle();
        return heard;
    }
}
