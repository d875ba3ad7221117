/*
 * Works the account tab of the in-game menu for a logged-in player: changing the nickname and
 * changing the password. Each test opens the menu with MenuHarness.openMenu, fills fields by view
 * id, and checks toasts, the tab's text, AccountManager state and direct posts to the login
 * endpoint. Both password tests end with the account cleared: a successful change through the
 * logout callback, a stale token through the token alert.
 */
package com.ixtalor.sdk.menu;

import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.ui.account.AccountFragment;
import com.ixtalor.sdk.ui.account.ModifyNickNameDialog;
import com.ixtalor.sdk.ui.account.ModifyPasswordFragment;
import com.ixtalor.sdk.ui.auth.TokenExceedAlertDialog;
import com.ixtalor.sdk.ui.menu.MenuFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The nickname and the login password from the account tab. */
public class AccountSettingsTest extends MenuHarness {

    @Test
    public void nicknameChangeShowsAndStoresTheNewName() {
        loginAsSeededPlayer();
        AccountFragment account = openMenu();
        click(account, "xt_tv_nick_name");
        ModifyNickNameDialog dialog = await(ModifyNickNameDialog.class);
        // A name of spaces only is refused with a toast; inner spaces are removed from an accepted
        // name, as 青云 剑客 is shown and stored as 青云剑客.
        type(dialog, "xt_et_nickname", "   ");
        click(dialog, "xt_tv_submit");
        assertEquals("请输入昵称", toast());

        type(dialog, "xt_et_nickname", "青云 剑客");
        click(dialog, "xt_tv_submit");
        awaitToast("昵称修改成功");
        assertEquals("青云剑客", text(account, "xt_tv_nick_name"));
        // The stored nickname is waited for, not read at once.
        waitFor("stored nickname", () -> "青云剑客".equals(AccountManager.with().getNickname()));
        assertNull(shown(ModifyNickNameDialog.class));
    }

    @Test
    public void passwordChangeForcesLogoutAndOnlyTheNewPasswordWorks() throws Exception {
        loginAsSeededPlayer();
        List<Integer> logouts = new ArrayList<>();
        XTApiManager.with().setOnLogoutCallback(logouts::add);
        ModifyPasswordFragment form = entry(openMenu(), "xt_rl_update_password", ModifyPasswordFragment.class);
        type(form, "xt_old_pwd", "demo1234");
        type(form, "xt_new_pwd", "newpass99");
        // The confirmation differs from the new password by its last character, so the form
        // refuses it with a toast.
        type(form, "xt_re_new_pwd", "newpass98");
        tap(form, "xt_commit_change");
        assertEquals("两次输入的新密码不一致", toast());

        type(form, "xt_re_new_pwd", "newpass99");
        tap(form, "xt_commit_change");
        awaitToast("修改密码成功请重新登录");
        waitFor("logout", () -> !logouts.isEmpty());
        // The logout callback gets 1, the menu closes and the account is cleared; a direct login
        // with the old password then returns code 0 and with the new one code 1.
        assertEquals(List.of(1), logouts);
        assertNull(shown(MenuFragment.class));
        assertNull(AccountManager.with().getAccount());
        assertEquals(0, post(HostConstants.login, "username", "xtdemo01", "password", "demo1234").optInt("code"));
        assertEquals(1, post(HostConstants.login, "username", "xtdemo01", "password", "newpass99").optInt("code"));
    }

    @Test
    public void passwordChangeWithAnExpiredLoginAsksToLogInAgain() throws Exception {
        loginAsSeededPlayer();
        ModifyPasswordFragment form = entry(openMenu(), "xt_rl_update_password", ModifyPasswordFragment.class);
        // Logging in elsewhere replaces the token this device holds.
        post(HostConstants.login, "username", "xtdemo01", "password", "demo1234");
        type(form, "xt_old_pwd", "demo1234");
        type(form, "xt_new_pwd", "newpass99");
        type(form, "xt_re_new_pwd", "newpass99");
        tap(form, "xt_commit_change");
        assertNotNull(await(TokenExceedAlertDialog.class));
        waitFor("logout", () -> AccountManager.with().getAccount() == null);
        assertEquals(1, post(HostConstants.login, "username", "xtdemo01", "password", "demo1234").optInt("code"));
    }
}
