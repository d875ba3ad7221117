/*
 * Drives the anti-addiction poll and the online/offline reports on a simulated clock.
 * AntiAddictionTaskService and ReportTaskService are served through serveBinding, and requests
 * that reached the server are read back with sent(). relaunch restarts the process, registers the
 * game's anti-addiction callback into states, and completes the auto login by waiting out
 * AutoLoginDialog, so the poll starts only after that gate. relaunchLoggedIn seeds a stored login
 * first. The tests then advance time with pass and check the states the game hears, the alert
 * activities a limit brings, the poll stopping at logout, and the bt flag of each report.
 */
package com.ixtalor.sdk.session;

import android.app.Activity;
import android.provider.Settings;

import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.addiction.AntiAddictionTaskService;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.report.ReportTaskService;
import com.ixtalor.sdk.ui.auth.AutoLoginDialog;

import org.junit.Test;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The anti-addiction poll with its alerts, and the PI online/offline reports.
 */
public class AntiAddictionJobsTest extends SessionHarness {

    /**
     * Each state the game's anti-addiction callback receives, in arrival order. The list is
     * copy-on-write, so waitFor conditions can read it while the callback adds to it.
     */
    private final List<Integer> states = new CopyOnWriteArrayList<>();

    /**
     * The player logged in yesterday; today the game starts again with the token stored, so init
     * binds the anti-addiction service, and the auto login passes the gate, which starts the poll.
     */
    private AntiAddictionTaskService relaunchLoggedIn() throws Exception {
        loginAsSeededPlayer();
        return relaunch();
    }

    private AntiAddictionTaskService relaunch() throws Exception {
        restartProcess();
        AntiAddictionTaskService service = serveBinding(AntiAddictionTaskService.class);
        // Set before login so that the first poll, which login starts, already reaches states.
        XTApiManager.with().setOnAntiAddictionCallbacks(states::add);
        Heard heard = register();
        XTApiManager.with().login(heard);
        await(AutoLoginDialog.class);
        // Three seconds of clock time let the auto login behind AutoLoginDialog go through; the
        // following waitFor checks that the game heard auth.
        pass(Duration.ofSeconds(3));
        waitFor("auto login", () -> heard.has("auth"));
        settle();
        return service;
    }

    /** Every 4–5 minutes the game hears the state; a limit brings the alert that logs out. */
    @Test
    public void pollTellsTheGameItsStateAndTheLimitAlertLogsOut() throws Exception {
        relaunchLoggedIn();
        // No poll at 3 minutes and one by 5 minutes, which bounds the first poll to the 4–5 minute
        // window.
        pass(Duration.ofMinutes(3));
        assertTrue("no poll before 4 minutes", sent("/user/getUserIndulgeNew").isEmpty());
        pass(Duration.ofMinutes(2));
        waitFor("first poll", () -> states.size() == 1);
        assertEquals(0, (int) states.get(0));

        server.setIndulgeCode(2);
        controller.pause(); // the limit comes while the game is in the background
        pass(Duration.ofMinutes(5));
        waitFor("second poll", () -> states.size() == 2);
        assertEquals(2, (int) states.get(1));
        Activity alert = nextAlert();
        assertEquals("防沉迷保护提示", text(alert, "anti_addiction_alert_title"));
        // The limit alert has no cancel button, so confirm is the only way out. Confirming logs
        // out with code 1 and clears the stored token.
        assertFalse(visible(alert, "anti_addiction_alert_cancel"));
        tap(alert, "anti_addiction_alert_confirm");
        assertEquals("[1]", logouts.toString());
        assertEquals("", AccountManager.with().getToken());
        // Ten more minutes still leave the count at two, so the limit poll was the last one.
        pass(Duration.ofMinutes(10));
        assertEquals("no poll after the limit", 2, sent("/user/getUserIndulgeNew").size());
    }

    /** A guest at the limit is offered real-name verification instead. */
    @Test
    public void guestAtTheLimitIsOfferedRealName() throws Exception {
        server.setRealNamePolicy(1, 1, 0);
        loginAsNewPlayer();
        // The new player cancels the first alert, and cancels again after relaunch. The player
        // then counts as a guest, which waitFor sees as one entry in realNames.
        tap(nextAlert(), "anti_addiction_alert_cancel");
        relaunch();
        tap(nextAlert(), "anti_addiction_alert_cancel");
        waitFor("guest", () -> realNames.size() == 1);
        // Code 1, unlike code 2 above, brings 操作提示 with 我知道了 and then a 实名认证 prompt that can be
        // cancelled. No logout follows.
        server.setIndulgeCode(1);
        pass(Duration.ofMinutes(5));
        waitFor("poll", () -> states.size() == 1);
        Activity alert = nextAlert();
        assertEquals("操作提示", text(alert, "anti_addiction_alert_title"));
        assertEquals("我知道了", text(alert, "anti_addiction_alert_confirm"));
        tap(alert, "anti_addiction_alert_cancel");
        assertTrue(alert.isFinishing());
        Activity prompt = nextAlert();
        assertEquals("实名认证", text(prompt, "anti_addiction_alert_title"));
        assertTrue(visible(prompt, "anti_addiction_alert_cancel"));
        assertTrue(logouts.isEmpty());
    }

    /** With no token at poll time the service stops instead of posting. */
    @Test
    public void afterLogoutThePollStopsInsteadOfPosting() throws Exception {
        AntiAddictionTaskService service = relaunchLoggedIn();
        // Logout comes before the first poll is due, so at poll time the service finds no token,
        // stops itself and posts nothing.
        XTApiManager.with().logout();
        pass(Duration.ofMinutes(5));
        assertTrue(sent("/user/getUserIndulgeNew").isEmpty());
        assertTrue(states.isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /**
     * With reporting on, the player is reported online after the gate, again every 9
     * minutes, and offline at logout.
     */
    @Test
    public void reportsOnlineAfterTheGateAndOfflineAtLogout() throws Exception {
        server.setReport(0);
        // The ANDROID_ID written here must come back unchanged as the di field of each report.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        serveBinding(ReportTaskService.class);
        recordRequests();
        listen();
        loginAsSeededPlayer();
        String token = AccountManager.with().getToken();
        String pi = AccountManager.with().getAccount().getPi();
        // The online report follows login within 100 ms. It carries bt 1 with the token and pi
        // read just above.
        pass(Duration.ofMillis(100));
        waitFor("online report", () -> sent("/user/real_report").size() == 1);
        Map<String, String> online = sent("/user/real_report").get(0);
        assertEquals("1", online.get("bt"));
        assertEquals(token, online.get("token"));
        assertEquals(pi, online.get("pi"));
        assertEquals("9774d56d682e549c", online.get("di"));
        pass(Duration.ofMinutes(9));
        waitFor("report 9 minutes on", () -> sent("/user/real_report").size() == 2);
        assertEquals("1", sent("/user/real_report").get(1).get("bt"));

        // The offline report has bt 0 and still carries the pre-logout token, even though logout
        // clears the stored one.
        XTApiManager.with().logout();
        pass(Duration.ofMillis(100));
        waitFor("offline report", () -> sent("/user/real_report").size() == 3);
        assertEquals("0", sent("/user/real_report").get(2).get("bt"));
        assertEquals(token, sent("/user/real_report").get(2).get("token"));
    }

    /** With reporting off nothing is sent or scheduled. */
    @Test
    public void reportingOffSendsNothing() throws Exception {
        // Without server.setReport(0), reporting stays off: twenty minutes and a logout send no
        // real_report.
        serveBinding(ReportTaskService.class);
        recordRequests();
        loginAsSeededPlayer();
        pass(Duration.ofMinutes(10));
        XTApiManager.with().logout();
        pass(Duration.ofMinutes(10));
        assertTrue(sent("/user/real_report").isEmpty());
    }
}
