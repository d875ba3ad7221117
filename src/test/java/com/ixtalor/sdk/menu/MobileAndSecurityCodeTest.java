/*
 * These are UI tests that drive the account menu's mobile binding and security-code screens
 * through MenuHarness helpers, against a test server whose last SMS code per mobile is read back.
 * Each test logs in, opens the menu, moves through the fragments by view id, and checks toasts,
 * texts and the stored account. Shared helpers run the SMS step, the two-step code setting and the
 * empty-code check, so both the new and the seeded player reuse one path. payCodeCheck asks the
 * server directly whether a pay code is accepted.
 */
package com.ixtalor.sdk.menu;

import android.app.Fragment;

import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.ui.account.AccountFragment;
import com.ixtalor.sdk.ui.account.BindMobile1Fragment;
import com.ixtalor.sdk.ui.account.BindMobile2Fragment;
import com.ixtalor.sdk.ui.account.BindMobile3Fragment;
import com.ixtalor.sdk.ui.account.BindMobile4Fragment;
import com.ixtalor.sdk.ui.account.BindMobileFragment;
import com.ixtalor.sdk.ui.account.SettingSecurityCode1Fragment;
import com.ixtalor.sdk.ui.account.SettingSecurityCode2Fragment;
import com.ixtalor.sdk.ui.account.SettingSecurityCodeFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Binding or changing the mobile, and the security (pay) code. */
public class MobileAndSecurityCodeTest extends MenuHarness {

    private static final String NEW_MOBILE = "13900000077";

    @Test
    public void newPlayerBindsMobileAndNeedsSecurityCodeBeforeChangingIt() throws Exception {
        loginAsNewPlayer();
        AccountFragment account = openMenu();
        entry(account, "xt_rl_binding_phone", BindMobileFragment.class);
        BindMobile1Fragment bind = await(BindMobile1Fragment.class);
        type(bind, "xt_et_account", NEW_MOBILE);
        tap(bind, "xt_tv_send");
        awaitToast("发送验证成功");
        // After sending, the code field already holds the server's latest code for this mobile, so
        // the next step has to clear it first.
        assertEquals(server.lastSmsCode(NEW_MOBILE), text(bind, "xt_et_code"));
        submitWithoutCode(bind, "xt_tv_next", "请输入验证码");
        type(bind, "xt_et_code", server.lastSmsCode(NEW_MOBILE));
        tap(bind, "xt_tv_next");
        awaitToast("绑定成功");
        BindMobile2Fragment bound = await(BindMobile2Fragment.class);
        assertEquals("已绑定手机号:139****0077", text(bound, "xt_tv_bind_mobile"));
        // Polled rather than asserted at once, so the stored mobile may be written after the toast
        // appears.
        waitFor("stored mobile", () -> NEW_MOBILE.equals(AccountManager.with().getMobile()));
        click(bound, "xt_tv_update_bind_phone");
        assertEquals("请先设置安全密码", toast());
        assertNull(shown(BindMobile3Fragment.class));

        // The security code is set with an SMS to the bound mobile.
        back(shown(BindMobileFragment.class), "bind_mobile_toolbar");
        SettingSecurityCodeFragment security = entry(account, "xt_rl_set_level2_password", SettingSecurityCodeFragment.class);
        assertEquals("设置安全密码", toolbarTitle(security));
        // The SMS for the security code goes to the mobile bound just above.
        setSecurityCode(NEW_MOBILE, "246810");
        awaitToast("设置成功");
        waitFor("overlay closed", () -> !security.getView().isShown());
        assertEquals(1, payCodeCheck("246810"));

        // Now the mobile may be changed.
        entry(account, "xt_rl_binding_phone", BindMobileFragment.class);
        click(await(BindMobile2Fragment.class), "xt_tv_update_bind_phone");
        await(BindMobile3Fragment.class);
    }

    private void setSecurityCode(String mobile, String code) {
        SettingSecurityCode1Fragment step1 = await(SettingSecurityCode1Fragment.class);
        type(step1, "xt_et_account", mobile);
        tap(step1, "xt_tv_send");
        awaitToast("发送验证成功");
        submitWithoutCode(step1, "xt_tv_next", "请输入短信验证码");
        type(step1, "xt_et_code", server.lastSmsCode(mobile));
        tap(step1, "xt_tv_next");
        SettingSecurityCode2Fragment step2 = await(SettingSecurityCode2Fragment.class);
        // The first character is dropped to give five digits, e.g. "246810" becomes "46810", which
        // must raise the six-digit toast before the full code is typed.
        type(step2, "xt_et_level2_pwd", code.substring(1));
        type(step2, "xt_et_level2_repwd", code.substring(1));
        tap(step2, "xt_tv_set_level2_pwd_confirm");
        assertEquals("安全密码必须为6位数字", toast());
        type(step2, "xt_et_level2_pwd", code);
        type(step2, "xt_et_level2_repwd", code);
        tap(step2, "xt_tv_set_level2_pwd_confirm");
    }

    /** Submitting during the countdown without a code stops the countdown and frees the send button. */
    private static void submitWithoutCode(Fragment step, String submitId, String notice) {
        // A disabled send button shows that the countdown started by the send is running.
        assertFalse(view(step, "xt_tv_send").isEnabled());
        // Clears the code the screen filled in, so the submit really goes out empty.
        type(step, "xt_et_code", "");
        tap(step, submitId);
        assertEquals(notice, toast());
        // The countdown has been stopped, so the button is enabled again and relabelled for a new
        // send.
        assertTrue(view(step, "xt_tv_send").isEnabled());
        assertEquals("重新获取", text(step, "xt_tv_send"));
    }

    /** The stand-in's answer to the pay-code check that the order screen makes. */
    private int payCodeCheck(String payCode) throws Exception {
        // Arguments alternate key and value, and optInt gives 0 when the reply has no code field.
        return post(HostConstants.checkPayPassword, "token", AccountManager.with().getToken(),
                "pay_password", payCode, "is_free", "0").optInt("code");
    }

    private static String toolbarTitle(SettingSecurityCodeFragment screen) {
        // The toolbar title tells the two modes apart: setting a first code or changing an
        // existing one.
        return ((android.widget.Toolbar) view(screen, "setting_security_code_toolbar")).getTitle().toString();
    }

    @Test
    public void playerWithSecurityCodeChangesMobileInFourSteps() {
        loginAsSeededPlayer();
        AccountFragment account = openMenu();
        BindMobileFragment screen = entry(account, "xt_rl_binding_phone", BindMobileFragment.class);
        click(await(BindMobile2Fragment.class), "xt_tv_update_bind_phone");

        // The seeded player's bound mobile must confirm first, before the new one.
        confirmBySms(await(BindMobile3Fragment.class), "13800000001"); // the old mobile
        confirmBySms(await(BindMobile4Fragment.class), NEW_MOBILE);
        awaitToast("换绑成功");
        waitFor("overlay closed", () -> !screen.getView().isShown());
        waitFor("stored mobile", () -> NEW_MOBILE.equals(AccountManager.with().getMobile()));
    }

    /** A step of the mobile change: the code sent to this mobile, typed in and submitted. */
    private void confirmBySms(Fragment step, String mobile) {
        type(step, "xt_et_phone", mobile);
        tap(step, "xt_tv_send");
        awaitToast("发送验证成功");
        // Only the old mobile's step gets the empty-code check, because the new mobile's step runs
        // no countdown.
        if (step instanceof BindMobile3Fragment) { // the new mobile's step runs no countdown
            submitWithoutCode(step, "xt_tv_submit", "请输入短信验证码");
        }
        type(step, "xt_et_code", server.lastSmsCode(mobile));
        tap(step, "xt_tv_submit");
    }

    @Test
    public void playerWithSecurityCodeChangesIt() throws Exception {
        loginAsSeededPlayer();
        SettingSecurityCodeFragment security = entry(openMenu(), "xt_rl_set_level2_password", SettingSecurityCodeFragment.class);
        // This player already has a code, so the screen opens in change mode.
        assertEquals("修改安全密码", toolbarTitle(security));
        setSecurityCode("13800000001", "135790");
        awaitToast("修改成功");
        waitFor("overlay closed", () -> !security.getView().isShown());
        assertEquals(0, payCodeCheck("123456"));
        assertEquals(1, payCodeCheck("135790"));
    }
}
