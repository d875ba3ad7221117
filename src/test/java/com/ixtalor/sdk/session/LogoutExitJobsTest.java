package com.ixtalor.sdk.session;

import android.content.Intent;
import android.os.Process;

import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.ui.common.MsgAlertDialog;
import com.ixtalor.sdk.ui.menu.MenuFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Logout with its callbacks, and the exit dialog and exit().
 */
public class LogoutExitJobsTest extends SessionHarness {

    /** Logout closes the menu and button, clears the account, tells the game and the server. */
    @Test
    public void logoutClearsTheAccountAndTellsTheGameAndTheServer() throws Exception {
        listen();
        recordRequests();
        loginAsSeededPlayer();
        // The token is read now because logout empties it, and the server must still receive the
        // old one.
        String token = AccountManager.with().getToken();
        XTApiManager.with().showMenu(true);
        await(MenuFragment.class);

        XTApiManager.with().logout();
        settle();
        // The game's logout callback records its code, and logout always reports 1 here.
        assertEquals("[1]", logouts.toString());
        assertNull(shown(MenuFragment.class));
        assertFalse(XTApiManager.with().isShowingFloatWindow());
        assertEquals("", AccountManager.with().getToken());
        assertNull(AccountManager.with().getSecondaryAccount());
        assertTrue("server told only after 500 ms", sent("/user/logout").isEmpty());
        // The server logout goes out only once the main looper's clock has moved 500 ms. The
        // play-time report is sent along with it.
        pass(Duration.ofMillis(500));
        waitFor("server logout", () -> sent("/user/logout").size() == 1 && sent("/user/getUserLogintimeSum").size() == 1);
        assertEquals(token, sent("/user/logout").get(0).get("token"));

        // With no stored token nothing is posted, but the game still hears logout(1).
        XTApiManager.with().logout();
        // A full second is past the 500 ms delay, so a second post would have been recorded by
        // now.
        pass(Duration.ofSeconds(1));
        assertEquals("[1, 1]", logouts.toString());
        assertEquals(1, sent("/user/logout").size());
    }

    /** When the game's activity is destroyed the SDK logs out without calling the game back. */
    @Test
    public void hostDestroyLogsOutWithoutACallback() throws Exception {
        listen();
        recordRequests();
        loginAsSeededPlayer();
        // Destroying through the controller runs the host activity's lifecycle, which is what
        // triggers the SDK's own logout.
        controller.pause().stop().destroy();
        pass(Duration.ofMillis(500));
        waitFor("server logout", () -> sent("/user/logout").size() == 1);
        assertTrue(logouts.isEmpty());
        assertEquals("", AccountManager.with().getToken());
    }

    /** The exit dialog calls the game back on confirm only; exit() ends the process. */
    @Test
    public void exitDialogCallsBackOnConfirmAndExitEndsTheProcess() {
        List<String> exits = new ArrayList<>();
        // Before register there is no activity, and the dialog does nothing.
        XTApiManager.with().showExitGameAlertDialog(() -> exits.add("early"));
        settle();
        assertNull(shown(MsgAlertDialog.class));
        register();

        XTApiManager.with().showExitGameAlertDialog(() -> exits.add("exit"));
        MsgAlertDialog dialog = await(MsgAlertDialog.class);
        assertEquals("退出游戏", text(dialog, "msg_alert_title"));
        assertEquals("是否退出游戏", text(dialog, "msg_alert_content"));
        click(dialog, "msg_alert_cancel");
        settle();
        assertNull(shown(MsgAlertDialog.class));
        assertTrue(exits.isEmpty());
        XTApiManager.with().showExitGameAlertDialog(() -> exits.add("exit"));
        click(await(MsgAlertDialog.class), "msg_alert_confirm");
        assertEquals("[exit]", exits.toString());

        // exit() reaches System.exit with status 0. trapExit turns that into a return, so the
        // checks below still run in this JVM.
        assertEquals(0, trapExit(() -> XTApiManager.with().exit()));
        Intent home = shadowApp().getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());
        // ShadowProcess only records the kill, so the test process lives on.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
