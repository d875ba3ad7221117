/*
 * Drives the SDK through its start-up in an activity under Robolectric: register reads a config
 * asset and fills the stored option and the endpoint URLs, then the update check and the privacy
 * prompt that stands before login are worked through their dialogs. Each test builds on register()
 * from AuthSteps and reads results three ways: the events a Heard listener records, the fragments
 * shown in the activity, and what ends up in preferences or in started intents. In these tests the
 * login dialog appears only after the prompt is accepted.
 */
package com.ixtalor.sdk.auth;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;

import com.ixtalor.core.util.PreferencesHelper;
import com.ixtalor.sdk.XTApiCallbacks;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.data.Option;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.db.OptionManager;
import com.ixtalor.sdk.ui.agreement.PermissionsPromptDialog;
import com.ixtalor.sdk.ui.auth.AuthSwitcherDialog;
import com.ixtalor.sdk.ui.common.UpdateDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Register, the update check, and the privacy agreement with its permission prompt. */
public class RegisterJobsTest extends AuthSteps {

    /**
     * Calling login before register must leave no trace: the listener stays empty and no prompt is
     * shown; register afterwards reports exactly one initSuccess and fills the stored option.
     */
    @Test
    public void registerFromTheConfigAsset() {
        // Before init the SDK only logs: no prompt, no callback.
        Heard early = heard();
        XTApiManager.with().login(early);
        settle();
        assertNull(shown(PermissionsPromptDialog.class));
        assertTrue(early.events.isEmpty());

        Heard heard = register();
        assertEquals(List.of("initSuccess"), heard.events);
        Option option = OptionManager.with().getOption();
        assertEquals("1", option.getGameId());
        assertEquals("仙途", option.getGameName());
        assertEquals("xt", option.getPromoteAccount());
        // The IP address equals the test server's base URL and HostConstants.login is built from
        // it, so later posts to HostConstants.login reach this server.
        assertEquals(server.baseUrl(), option.getIpAddress());
        assertEquals(server.baseUrl() + "/user/login", HostConstants.login);
    }

    /**
     * A null activity is reported through the listener as initFailure, while a wrong extension or
     * an asset lacking required keys throws instead; the size check of 1 shows that neither
     * throwing call also reached the listener, and no option is stored.
     */
    @Test
    public void registerRejectsAMissingActivityAndBadAssetNames() {
        Heard heard = heard();
        XTApiManager.with().register(null, "xt_config.json", heard);
        assertEquals(List.of("initFailure 请检查SDK初始化参数activity == null"), heard.events);

        assertThrows("配置文件格式不正确!", () -> XTApiManager.with().register(activity, "xt_config.txt", heard));
        assertThrows("缺少配置参数，请完善配置文件!", () -> XTApiManager.with().register(activity, "xt_missing.json", heard));
        assertEquals(1, heard.events.size());
        assertNull(OptionManager.with().getOption());
    }

    /**
     * Runs the call, fails if it returns normally, and compares only the message of a
     * RuntimeException; any other Throwable is not caught and fails the test.
     */
    private static void assertThrows(String message, Runnable call) {
        try {
            call.run();
            fail("no exception for " + message);
        } catch (RuntimeException e) {
            assertEquals(message, e.getMessage());
        }
    }

    /**
     * With no update link set on the server, register must not show the update dialog.
     */
    @Test
    public void noUpdateDialogWhenNoneIsOffered() {
        register();
        settle();
        assertNull(shown(UpdateDialog.class));
    }

    /**
     * An update link makes register show an UpdateDialog that cannot be cancelled; the double tap
     * checks that one download runs: the button turns unclickable with a 0% label until the label
     * switches to the finished text.
     */
    @Test
    public void offeredUpdateShowsAForcedDialogAndDownloadsOnce() {
        server.setUpdateLink(server.baseUrl() + "/download/game.apk");
        register();
        UpdateDialog update = await(UpdateDialog.class);
        assertFalse(update.isCancelable());

        View button = view(update, "xt_tv_confirm_submit");
        button.performClick();
        button.performClick(); // a second tap at once is ignored
        assertEquals("正在下载 0%", text(update, "xt_tv_confirm_submit"));
        assertFalse(button.isClickable());
        waitFor("download", () -> text(update, "xt_tv_confirm_submit").equals("下载完成，点击安装"));
        assertTrue(button.isClickable());

        settle();
        // The install intent is an ACTION_VIEW with the APK MIME type; a second queued intent
        // would mean the second tap started another download.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertNull("a second download", shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void promptGrantedThroughTheSystemRequestShowsTheLoginDialogOnce() {
        Heard heard = register();
        XTApiManager.with().login(heard);
        PermissionsPromptDialog prompt = await(PermissionsPromptDialog.class);

        // Unticking the policy box makes 同意 untappable; ticking it again restores it.
        View confirm = view(prompt, "xt_permissions_prompt_confirm");
        click(prompt, "xt_privacy_policy_check");
        assertFalse(confirm.isClickable());
        click(prompt, "xt_privacy_policy_check");
        assertTrue(confirm.isClickable());

        confirm.performClick();
        // The prompt asks through the platform permission request, which Robolectric records as an
        // activity started for result with request code 2000; the answer is later delivered
        // against this same request.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        assertEquals(2000, request.requestCode);

        // The grants are set before the result is delivered, so the permission state and the
        // GRANTED answer agree.
        grantPromptPermissions();
        shadowOf(activity).getNextStartedActivity(); // the request is logged as a started activity too
        answerPermissionRequest(request, PackageManager.PERMISSION_GRANTED);
        settle();
        // Counting added instances, not just finding one, is what proves the login dialog opened
        // once; the stored flag true and the cached version 2.1.2 mark the agreement as accepted.
        assertEquals("login dialogs", 1, count(AuthSwitcherDialog.class));
        assertNull(shown(PermissionsPromptDialog.class));
        assertTrue(PreferencesHelper.getDefault().getBoolean("show_permissions_dialog"));
        assertEquals("2.1.2", PreferencesHelper.getDefault().getString("sdk_last_cache_version", ""));
        assertEquals(List.of("initSuccess"), heard.events);

        // Once accepted, the gate lets the game through at once.
        List<String> gate = new ArrayList<>();
        // With the flag stored, onGranted runs during the call itself without a prompt; the
        // assertion follows with no settle, so it depends on that.
        XTApiManager.with().showPrivacyAgreementDialog(activity, authorize(gate));
        assertEquals(List.of("granted"), gate);
    }

    /**
     * Declining from login reports declinePrivacyAgreement after initSuccess, shows no login
     * dialog and stores the flag as false; the same prompt opened directly is then answered with a
     * permanent denial.
     */
    @Test
    public void promptDeclinedOrPermanentlyDenied() {
        Heard heard = register();
        XTApiManager.with().login(heard);
        click(await(PermissionsPromptDialog.class), "xt_permissions_prompt_cancel");
        settle();
        assertEquals(List.of("initSuccess", "declinePrivacyAgreement"), heard.events);
        assertNull(shown(AuthSwitcherDialog.class));
        assertFalse(PreferencesHelper.getDefault().getBoolean("show_permissions_dialog"));

        // Outside login the same gate answers onDenied; a permanent denial leads to the app settings.
        List<String> gate = new ArrayList<>();
        XTApiManager.with().showPrivacyAgreementDialog(activity, authorize(gate));
        PermissionsPromptDialog prompt = await(PermissionsPromptDialog.class);
        click(prompt, "xt_permissions_prompt_confirm");
        shadowOf(activity).getNextStartedActivity();
        // A DENIED answer here brings up a rationale alert whose positive button opens this app's
        // details settings.
        answerPermissionRequest(shadowOf(activity).getNextStartedActivityForResult(), PackageManager.PERMISSION_DENIED);
        settle();
        AlertDialog rationale = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(rationale);
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // The prompt is still shown after the trip to settings; only cancelling it calls onDenied,
        // so gate ends with one entry.
        assertNotNull("the prompt stays", shown(PermissionsPromptDialog.class));
        click(prompt, "xt_permissions_prompt_cancel");
        assertEquals(List.of("denied"), gate);
    }

    /**
     * Counts only fragments currently added to the activity's top-level manager; child fragments
     * are not searched.
     */
    private int count(Class<? extends Fragment> type) {
        int n = 0;
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded()) n++;
        }
        return n;
    }

    /**
     * Records each authorize outcome as a word in the given list so a test can compare the whole
     * sequence.
     */
    private static XTApiCallbacks.OnAuthorizeCallbacks authorize(List<String> heard) {
        return new XTApiCallbacks.OnAuthorizeCallbacks() {
            @Override
            public void onGranted() {
                heard.add("granted");
            }

            @Override
            public void onDenied() {
                heard.add("denied");
            }
        };
    }
}
