package com.ixtalor.sdk.session;

import android.app.Activity;

import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.data.AuthResult;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.realname.RealNameAddictionEditorDialog;
import com.ixtalor.sdk.ui.common.GameNoticeDialog;

import org.junit.Test;

import xtserver.XtServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The real-name gate after login, the real-name pop-up with guest mode, and the
 * game notice that follows the gate.
 */
public class RealNameGateJobsTest extends SessionHarness {

    /**
     * The ID card these tests type into the form; the server accepts it. The seeded player's card
     * differs.
     */
    private static final String ID_CARD = "110105198808081237";

    /** Third outcome of the gate: a verified player is told code 1 and gets the float button. */
    @Test
    public void verifiedPlayerIsToldCode1AndGetsTheFloatButton() {
        listen();
        Heard heard = loginAsSeededPlayer();
        // The gate reports after login on its own schedule, so the test waits for it.
        waitFor("real-name result", () -> !realNames.isEmpty());
        AuthResult result = realNames.get(0);
        assertEquals(1, result.getCode());
        assertEquals(heard.auth.getUid(), result.getUid());
        assertEquals(heard.auth.getToken(), result.getToken());
        // This card is the seeded player's, already known to the server.
        assertEquals("110101199001011234", result.getIdCard());
        assertTrue(XTApiManager.with().isShowingFloatWindow());
        // Without a notice on the server no notice dialog shows.
        assertNull(shown(GameNoticeDialog.class));
    }

    /** A player not yet verified and not asked to is told code 0 and plays on. */
    @Test
    public void unverifiedPlayerNotAskedToVerifyIsToldCode0() {
        listen();
        loginAsNewPlayer();
        waitFor("real-name result", () -> !realNames.isEmpty());
        assertEquals(0, realNames.get(0).getCode());
        assertTrue(XTApiManager.with().isShowingFloatWindow());
    }

    /** A player who must verify gets the prompt, not a result. */
    @Test
    public void playerWhoMustVerifyGetsThePromptNotAResult() {
        // In these tests a first argument of 1 makes verification required. The second allows
        // guests and the third marks time as used up.
        server.setRealNamePolicy(1, 0, 0);
        listen();
        Heard heard = loginAsNewPlayer();
        // Login itself succeeds; only the real-name result and the float button wait on the
        // prompt.
        assertTrue(heard.has("authSuccess"));
        Activity prompt = nextAlert();
        assertEquals("实名认证", text(prompt, "anti_addiction_alert_title"));
        assertEquals("实名认证", text(prompt, "anti_addiction_alert_confirm"));
        assertFalse("no guest mode without visitors", visible(prompt, "anti_addiction_alert_cancel"));
        assertTrue(realNames.isEmpty());
        assertFalse(XTApiManager.with().isShowingFloatWindow());
    }

    /** Second outcome of the gate: a verified player over the time limit gets the time-out dialog. */
    @Test
    public void verifiedPlayerOverTimeIsStoppedAndLoggedOut() {
        server.setRealNamePolicy(0, 0, 1);
        listen();
        loginAsSeededPlayer();
        Activity alert = nextAlert();
        assertEquals("防沉迷保护提示", text(alert, "anti_addiction_alert_title"));
        assertTrue(visible(alert, "anti_addiction_alert_tips"));
        assertFalse(visible(alert, "anti_addiction_alert_cancel"));
        assertTrue(realNames.isEmpty());
        // Confirming the time-out alert logs out, tells the game code 1, closes the alert and
        // clears the token.
        tap(alert, "anti_addiction_alert_confirm");
        assertEquals("[1]", logouts.toString());
        assertTrue(alert.isFinishing());
        assertEquals("", AccountManager.with().getToken());
    }

    /** The player opens the form from the real-name prompt and types a name and this ID card. */
    private RealNameAddictionEditorDialog fillRealNameForm(Activity prompt, String idCard) {
        tap(prompt, "anti_addiction_alert_confirm");
        // The form opens over the prompt activity, not over the game's activity.
        RealNameAddictionEditorDialog form = await(prompt, RealNameAddictionEditorDialog.class);
        type(form, "xt_tv_name", "李四");
        type(form, "xt_tv_card", idCard);
        return form;
    }

    /** The player types a name and ID into the pop-up's form; the game is told code 1. */
    @Test
    public void realNameFormVerifiesThePlayerAndFinishesLogin() {
        server.setRealNamePolicy(1, 0, 0);
        listen();
        Heard heard = loginAsNewPlayer();
        Activity prompt = nextAlert();
        // A malformed ID is refused before any request.
        RealNameAddictionEditorDialog form = fillRealNameForm(prompt, "11010519880808123X");
        click(form, "xt_tv_confirm_submit");
        settle();
        assertEquals("请输入正确的证件号码", toast());
        assertEquals("", AccountManager.with().getIdCard());

        // The same open form is corrected and submitted again; the prompt is not reopened.
        type(form, "xt_tv_card", ID_CARD);
        click(form, "xt_tv_confirm_submit");
        waitFor("real-name result", () -> !realNames.isEmpty());
        // The settle runs the prompt's finish, which follows the callback.
        settle();
        AuthResult result = realNames.get(0);
        assertEquals(1, result.getCode());
        assertEquals(heard.auth.getUid(), result.getUid());
        assertEquals(ID_CARD, result.getIdCard());
        assertEquals("李四", result.getRealName());
        assertEquals(ID_CARD, AccountManager.with().getIdCard());
        assertTrue(prompt.isFinishing());
        assertTrue(XTApiManager.with().isShowingFloatWindow());
    }

    /** With visitors allowed the player may enter as a guest; the game is told code 0. */
    @Test
    public void guestEntersWithCode0() {
        server.setRealNamePolicy(1, 1, 0);
        listen();
        loginAsNewPlayer();
        Activity prompt = nextAlert();
        assertEquals("游客", text(prompt, "anti_addiction_alert_cancel"));
        tap(prompt, "anti_addiction_alert_cancel");
        waitFor("real-name result", () -> !realNames.isEmpty());
        assertEquals(0, realNames.get(0).getCode());
        assertTrue(prompt.isFinishing());
        assertTrue(XTApiManager.with().isShowingFloatWindow());
    }

    /** A failed verification offers guest mode, and a guest after a failure is told −1. */
    @Test
    public void failedVerificationOffersGuestModeWithCodeMinus1() {
        server.setRealNamePolicy(1, 1, 0);
        listen();
        loginAsNewPlayer();
        Activity prompt = nextAlert();
        RealNameAddictionEditorDialog form = fillRealNameForm(prompt, ID_CARD);
        // Stopping the server makes the submit fail, which leads to the failure dialog.
        XtServerStandIn.stop();
        click(form, "xt_tv_confirm_submit");
        // The failure dialog is started from the failed response, so the test waits until an
        // activity is queued.
        waitFor("failure dialog", () -> shadowApp().peekNextStartedActivity() != null);
        Activity failure = nextAlert();
        assertEquals("认证失败,未实名玩家可选择游客模式进行试玩", text(failure, "anti_addiction_alert_title"));
        assertEquals("返回实名认证", text(failure, "anti_addiction_alert_cancel"));
        // Confirm on the failure dialog enters guest mode; cancel goes back to verification.
        tap(failure, "anti_addiction_alert_confirm");
        waitFor("real-name result", () -> !realNames.isEmpty());
        assertEquals(-1, realNames.get(0).getCode());
        assertTrue(XTApiManager.with().isShowingFloatWindow());
    }

    /** A verified player the anti-addiction check refuses gets the alert that logs out. */
    @Test
    public void refusedAfterVerificationGetsTheAntiAddictionAlert() {
        server.setRealNamePolicy(1, 0, 0);
        // Code 2 from the anti-addiction check refuses the verified player.
        server.setIndulgeCode(2);
        listen();
        loginAsNewPlayer();
        Activity prompt = nextAlert();
        RealNameAddictionEditorDialog form = fillRealNameForm(prompt, ID_CARD);
        click(form, "xt_tv_confirm_submit");
        waitFor("alert", () -> shadowApp().peekNextStartedActivity() != null);
        Activity alert = nextAlert();
        assertEquals("防沉迷保护提示", text(alert, "anti_addiction_alert_title"));
        assertEquals("关闭", text(alert, "anti_addiction_alert_confirm"));
        assertTrue(realNames.isEmpty());
        tap(alert, "anti_addiction_alert_confirm");
        assertEquals("[1]", logouts.toString());
        // A refused player never reaches the float button.
        assertFalse(XTApiManager.with().isShowingFloatWindow());
    }

    /** A guest whose time is used up is stopped and logged out. */
    @Test
    public void guestOutOfTimeIsStoppedAndLoggedOut() {
        server.setRealNamePolicy(1, 1, 1);
        listen();
        loginAsNewPlayer();
        // The guest path is taken, but with time used up the next alert stops the player.
        tap(nextAlert(), "anti_addiction_alert_cancel");
        Activity alert = nextAlert();
        assertEquals("防沉迷保护提示", text(alert, "anti_addiction_alert_title"));
        tap(alert, "anti_addiction_alert_confirm");
        assertTrue(realNames.isEmpty());
        assertEquals("[1]", logouts.toString());
    }

    /** After the gate the server's notice shows in a dialog the player closes. */
    @Test
    public void noticeShowsAfterTheGate() {
        // No listeners are set. The notice follows the gate whether or not the game listens.
        server.setNotice("停服维护", "今晚 23:00 停服维护");
        loginAsSeededPlayer();
        GameNoticeDialog notice = await(GameNoticeDialog.class);
        assertEquals("停服维护", text(notice, "xt_tv_title"));
        assertEquals("今晚 23:00 停服维护", text(notice, "xt_tv_content"));
        click(notice, "xt_tv_confirm_submit");
        settle();
        assertNull(shown(GameNoticeDialog.class));
    }
}
