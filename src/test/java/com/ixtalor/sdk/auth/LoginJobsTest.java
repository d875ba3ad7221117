package com.ixtalor.sdk.auth;

import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ixtalor.core.util.PreferencesHelper;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.LoginRecord;
import com.ixtalor.sdk.ui.auth.AccountLoginFragment;
import com.ixtalor.sdk.ui.auth.AuthSwitcherDialog;
import com.ixtalor.sdk.ui.auth.AutoLoginDialog;
import com.ixtalor.sdk.ui.auth.ForgetPasswordDialog;
import com.ixtalor.sdk.ui.auth.MobileLoginFragment;
import com.ixtalor.sdk.ui.auth.QuickLoginFragment;
import com.ixtalor.sdk.ui.auth.ResetPasswordDialog;
import com.ixtalor.sdk.ui.auth.SettingPasswordDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login dialog, its three tabs, the 3011 app, password reset and auto login. */
public class LoginJobsTest extends AuthSteps {

    /**
     * The first dialog after register opens on the mobile tab, cannot be cancelled, and marks the
     * active tab by its selected state.
     */
    @Test
    public void loginDialogOpensOnTheMobileTabAndSwitchesTabs() {
        AuthSwitcherDialog dialog = openLoginDialog(register());
        assertFalse(dialog.isCancelable());
        assertNotNull(shown(MobileLoginFragment.class));
        assertNull(shown(AccountLoginFragment.class));
        assertTrue(view(dialog, "xt_mobile_login").isSelected());

        // Switching tabs hides the previous page, so only one of the three page fragments is shown
        // at a time.
        QuickLoginFragment quick = tab("xt_quick_register", QuickLoginFragment.class);
        assertNull(shown(MobileLoginFragment.class));
        // The quick tab fetched a fresh user name when the dialog opened.
        waitFor("generated name", () -> text(quick, "xt_edit_account").matches("a\\d{8}"));

        tab("xt_account_login", AccountLoginFragment.class);
        assertNull(shown(QuickLoginFragment.class));
        assertTrue(view(dialog, "xt_account_login").isSelected());
        assertFalse(view(dialog, "xt_mobile_login").isSelected());
    }

    /**
     * A number that the SDK rejects is tried first, then a valid one, so both the local format
     * check and the server's send are covered.
     */
    @Test
    public void mobileSmsLoginThenSettingALoginPassword() throws Exception {
        Heard heard = register();
        openLoginDialog(heard);
        MobileLoginFragment page = await(MobileLoginFragment.class);
        // This number has ten digits, one short, so the format check fails before any request is
        // sent.
        type(page, "xt_edit_phone", "1390000000");
        click(page, "xt_send_code");
        settle();
        assertEquals("手机号码格式不正确", toast());

        // Without this wait the second tap on the send button would fall inside its 500 ms guard
        // and be ignored.
        later(600);
        type(page, "xt_edit_phone", "13900000002");
        click(page, "xt_send_code");
        awaitToast("发送验证码成功!");
        // After a successful send the button counts down and cannot be tapped; per the assertions,
        // pausing and resuming the activity ends the countdown and relabels the button.
        assertFalse("counting down", view(page, "xt_send_code").isClickable());
        controller.pause().resume(); // the player looks at the SMS app and comes back
        assertTrue("can send again", view(page, "xt_send_code").isClickable());
        assertEquals("重新获取", text(page, "xt_send_code"));
        type(page, "xt_edit_verification_code", server.lastSmsCode("13900000002"));
        click(page, "xt_tv_login");

        // A number that signs up this way has no password yet: the SDK asks for one first.
        SettingPasswordDialog password = await(SettingPasswordDialog.class);
        type(password, "xt_et_again_new_password", "abc12345");
        click(password, "xt_tv_submit");
        waitFor("login", () -> heard.has("auth"));
        assertTrue(heard.events.toString(), heard.has("authSuccess"));
        assertEquals("13900000002", AccountManager.with().getMobile());
        assertEquals("MOBILE", PreferencesHelper.getDefault().getString("auth_mode", ""));
        assertRecord("13900000002", "MOBILE");
        assertEquals(1, post("/user/login", "username", "13900000002", "password", "abc12345").getInt("code"));
    }

    @Test
    public void accountLoginAndTheSavedLoginDropdown() {
        Heard heard = register();
        openLoginDialog(heard);
        // An account of a single space is rejected like an empty one, so the input is treated as
        // blank after spaces are removed.
        accountLogin(" ", "demo1234");
        settle();
        assertEquals("请输入3011账号或手机号!", toast());

        later(600);
        AccountLoginFragment page = shown(AccountLoginFragment.class);
        type(page, "xt_edit_account", "xtdemo01");
        type(page, "xt_edit_password", "wrong1");
        click(page, "xt_tv_login");
        waitFor("failure", () -> heard.has("authFailure"));
        // Index 0 holds the init event from register, so the failed login is the second event
        // heard.
        assertEquals("authFailure 账号或密码错误", heard.events.get(1));
        assertNotNull("the dialog stays", shown(AuthSwitcherDialog.class));

        later(600);
        type(page, "xt_edit_password", "demo1234");
        click(page, "xt_tv_login");
        waitFor("login", () -> heard.has("authSuccess"));
        assertEquals("ACCOUNT", PreferencesHelper.getDefault().getString("auth_mode", ""));
        assertRecord("xtdemo01", "ACCOUNT");

        // Logged out, the next login dialog opens on the account tab; its dropdown offers the saved login.
        XTApiManager.with().logout();
        settle();
        XTApiManager.with().login(heard);
        await(AuthSwitcherDialog.class);
        AccountLoginFragment again = await(AccountLoginFragment.class);
        assertNull(shown(MobileLoginFragment.class));
        // The record icon opens a dropdown popup whose list holds one row per saved login; one
        // successful account login gives exactly one row.
        click(again, "xt_rl_record_icon");
        PopupWindow dropdown = shadowApp().getLatestPopupWindow();
        assertTrue(dropdown.isShowing());
        ListView list = view(dropdown.getContentView(), "list");
        assertEquals(1, list.getAdapter().getCount());
        // The row is built from the adapter directly; clicking it copies the saved account into
        // the field and closes the popup.
        View row = list.getAdapter().getView(0, null, list);
        list.performItemClick(row, 0, 0);
        assertEquals("xtdemo01", text(again, "xt_edit_account"));
        assertFalse(dropdown.isShowing());

        // Its × deletes the saved login.
        view(row, "iv_close").performClick();
        settle();
        assertTrue(AccountManager.with().getLoginRecord().isEmpty());
    }

    @Test
    public void quickRegisterAndLogin() {
        Heard heard = register();
        openLoginDialog(heard);
        QuickLoginFragment page = tab("xt_quick_register", QuickLoginFragment.class);
        waitFor("generated name", () -> !text(page, "xt_edit_account").isEmpty());
        String name = text(page, "xt_edit_account");

        // This name starts with a digit, so the local rule in the toast stops it before any
        // request.
        type(page, "xt_edit_account", "1player");
        type(page, "xt_edit_password", "abc12345");
        click(page, "xt_tv_register");
        settle();
        assertEquals("用户名为字母开头的6-15位数字、字母组合", toast());

        // Restoring the generated name lets the same register button sign up and log in in one
        // step.
        type(page, "xt_edit_account", name);
        click(page, "xt_tv_register");
        waitFor("login", () -> heard.has("auth"));
        assertTrue(heard.events.toString(), heard.has("authSuccess"));
        assertTrue(ShadowToast.showedToast("注册成功"));
        assertEquals(name, AccountManager.with().getUsername());
        assertEquals("QUICK", PreferencesHelper.getDefault().getString("auth_mode", ""));
        assertRecord(name, "QUICK");
    }

    @Test
    public void loginThroughThe3011AppsAuthorization() throws Exception {
        Heard heard = register();
        openLoginDialog(heard);
        // The authorization link sits on the quick tab and opens the 3011 app by its own URL
        // scheme with a VIEW intent.
        click(tab("xt_quick_register", QuickLoginFragment.class), "xt_app_authorization");
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("xt3011://gameapp?page=authorization", open.getDataString());

        // The player cancels in the app: nothing is saved.
        appBroadcast(new Intent("com.xt3011.gameapp.authorization").putExtra("code", 101));
        waitFor("cancel", () -> heard.has("authFailure"));
        assertEquals("authFailure 取消登录", heard.events.get(1));
        assertNull(AccountManager.with().getAccount());

        // The player agrees: the app hands over the account it is signed in with.
        JSONObject user = post("/user/login", "username", "xtdemo01", "password", "demo1234")
                .getJSONObject("data").getJSONObject("userInfo");
        appBroadcast(new Intent("com.xt3011.gameapp.authorization").putExtra("code", 1)
                .putExtra("id", user.getInt("id")).putExtra("username", user.getString("username"))
                .putExtra("token", user.getString("token")).putExtra("mobile", user.getString("mobile")));
        waitFor("login", () -> heard.has("authSuccess"));
        // The SDK keeps the token that came in the broadcast, so no second login is made for this
        // account.
        assertEquals(user.getString("token"), AccountManager.with().getToken());
        assertRecord("xtdemo01", "APP_AUTH");
    }

    /** The 3011 app's answer: a system broadcast that reaches the receiver the login dialog registered. */
    private void appBroadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    @Test
    public void forgottenPasswordIsResetWithAnSmsCode() {
        Heard heard = register();
        openLoginDialog(heard);
        click(tab("xt_account_login", AccountLoginFragment.class), "xt_forget_password");
        ForgetPasswordDialog forget = await(ForgetPasswordDialog.class);
        type(forget, "xt_et_account", "13800000001");
        // The masked phone keeps the first three and last four digits of the typed number.
        assertTrue(text(forget, "xt_tv_phone").contains("138****0001"));
        click(forget, "xt_tv_send");
        awaitToast("发送验证成功");
        type(forget, "xt_et_code", server.lastSmsCode("13800000001"));
        click(forget, "xt_tv_next");

        ResetPasswordDialog reset = await(ResetPasswordDialog.class);
        type(reset, "xt_et_new_password", "newpass1");
        // Two different passwords are submitted first, so the mismatch toast is checked before the
        // real reset.
        type(reset, "xt_et_again_new_password", "newpass2");
        click(reset, "xt_tv_submit");
        settle();
        assertEquals("两次密码输入不一致", toast());

        later(600);
        type(reset, "xt_et_again_new_password", "newpass1");
        click(reset, "xt_tv_submit");
        awaitToast("重置密码成功");
        // A successful reset closes both the reset dialog and the forgot-password dialog under it.
        waitFor("dialog closed", () -> shown(ResetPasswordDialog.class) == null);
        assertNull(shown(ForgetPasswordDialog.class));

        later(600);
        accountLogin("xtdemo01", "newpass1");
        waitFor("login", () -> heard.has("auth"));
        assertTrue(heard.events.toString(), heard.has("authSuccess"));
    }

    @Test
    public void savedAccountLogsInByItselfAfterThreeSeconds() {
        // The first login saves the account, so the next login call shows the auto-login dialog
        // instead of the login dialog.
        loginAsSeededPlayer();
        String uid = AccountManager.with().getUid();
        Heard heard = heard();
        // Measured from the game's call: showing a dialog moves Robolectric's clock on by itself.
        long asked = SystemClock.uptimeMillis();
        XTApiManager.with().login(heard);
        AutoLoginDialog auto = await(AutoLoginDialog.class);
        assertEquals("仙途，登录中...", text(auto, "xt_tv_switch_account_loading"));
        // For example, with asked at 10000 and the clock at 10400 after the dialog showed, this
        // moves 2500 ms to 12900, just short of the 3 s delay, so the game must still have heard
        // nothing.
        later(asked + 2900 - SystemClock.uptimeMillis());
        settle();
        assertTrue(heard.events.toString(), heard.events.isEmpty());
        // This moves the clock to exactly asked plus 3000, the point where the auto login fires.
        later(asked + 3000 - SystemClock.uptimeMillis());
        waitFor("auto login", () -> heard.has("auth"));
        assertEquals(List.of("authSuccess " + uid), heard.events);
        waitFor("dialog closed", () -> shown(AutoLoginDialog.class) == null);

        // The account goes while the dialog waits: the login fails and the dialog closes.
        Heard next = heard();
        XTApiManager.with().login(next);
        await(AutoLoginDialog.class);
        // Logging out while the dialog waits removes the saved account, so when the timer fires
        // the login fails and the dialog closes.
        XTApiManager.with().logout();
        later(3000);
        waitFor("failure", () -> next.has("auth"));
        assertEquals(List.of("authFailure 登录失败"), next.events);
        waitFor("dialog closed", () -> shown(AutoLoginDialog.class) == null);
    }

    @Test
    public void switchingAccountFromAutoLogin() {
        loginAsSeededPlayer();
        Heard heard = heard();
        // startAutoLogin shows the dialog without a game callback; pressing switch account clears
        // both the account and the secondary account.
        XTApiManager.with().startAutoLogin();
        click(await(AutoLoginDialog.class), "xt_btn_switch_account");
        await(AuthSwitcherDialog.class);
        settle();
        assertNull(AccountManager.with().getAccount());
        assertNull(AccountManager.with().getSecondaryAccount());

        // The auto login was called off; the player signs in on the dialog instead.
        XTApiManager.with().login(heard);
        // Three seconds is the auto-login delay; an empty event list afterwards shows the
        // cancelled auto login did not fire.
        later(3000);
        settle();
        assertTrue(heard.events.isEmpty());
        accountLogin("xtdemo01", "demo1234");
        waitFor("login", () -> heard.has("auth"));
        assertTrue(heard.events.toString(), heard.has("authSuccess"));
    }

    /**
     * Each login in these tests leaves exactly one saved record, holding the account name and how
     * it logged in.
     */
    private static void assertRecord(String account, String authType) {
        List<LoginRecord> records = AccountManager.with().getLoginRecord();
        assertEquals(1, records.size());
        assertEquals(account, records.get(0).getAccount());
        assertEquals(authType, records.get(0).getAuthType());
    }
}
