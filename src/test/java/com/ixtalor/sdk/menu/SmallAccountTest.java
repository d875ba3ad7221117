/*
 * Exercises the small-account list screen, reached from two menu entries: one test manages
 * accounts (add, rename, make default, delete behind a captcha) and the other switches the game to
 * another account. openList sets the list field, which awaitRows and item then read, so openList
 * must run first in each test. Where it matters, each change is checked both in the adapter and
 * through serverList, which fetches the current account's subList from the server. The switch test
 * uses the game's logout callback and the harness's recorded events to check that the logout comes
 * before the new login.
 */
package com.ixtalor.sdk.menu;

import android.widget.ListView;

import com.ixtalor.core.util.BitmapCodeHelper;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.SecondaryAccount;
import com.ixtalor.sdk.ui.account.SecondaryAccountDeleteDialog;
import com.ixtalor.sdk.ui.account.SecondaryAccountListFragment;
import com.ixtalor.sdk.ui.account.SecondaryAccountModifyFragment;
import com.ixtalor.sdk.ui.account.SecondaryAccountSwitcherDialog;
import com.ixtalor.sdk.ui.auth.AutoLoginDialog;
import com.ixtalor.sdk.ui.common.MsgAlertDialog;
import com.ixtalor.sdk.ui.menu.MenuFragment;

import org.json.JSONArray;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** Managing small accounts and switching to another one. */
public class SmallAccountTest extends MenuHarness {

    /**
     * Set by openList; it stays null until then, so awaitRows and item fail if called first.
     */
    private ListView list;

    private SecondaryAccountListFragment openList(String entryId) {
        SecondaryAccountListFragment screen = entry(openMenu(), entryId, SecondaryAccountListFragment.class);
        list = view(screen, "secondary_account_list_view");
        return screen;
    }

    private void awaitRows(int count) {
        // Both counts must match, the adapter's items and the row views laid out, because the
        // tests then read row views by position.
        waitFor(count + " small accounts", () -> list.getAdapter().getCount() == count && list.getChildCount() == count);
    }

    /**
     * The cast holds because this list's adapter holds SecondaryAccount items, and positions
     * follow the server list, as the matching serverList indexes in the default step show.
     */
    private SecondaryAccount item(int position) {
        return (SecondaryAccount) list.getAdapter().getItem(position);
    }

    private JSONArray serverList() throws Exception {
        return post(HostConstants.getSubList, "token", AccountManager.with().getToken())
                .getJSONObject("data").getJSONArray("subList");
    }

    @Test
    public void smallAccountsAreAddedRenamedMadeDefaultAndDeletedWithTheCaptcha() throws Exception {
        loginAsSeededPlayer();
        SecondaryAccountListFragment screen = openList("xt_rl_trumpet_manage");
        // The seeded player starts with exactly one small account, so the added one appears at
        // position 1.
        awaitRows(1);

        tap(screen, "secondary_account_list_add");
        SecondaryAccountModifyFragment form = await(SecondaryAccountModifyFragment.class);
        type(form, "xt_et_small", "小号二号");
        tap(form, "xt_tv_determine");
        awaitToast("添加成功");
        awaitRows(2);
        assertEquals("小号二号", text(row(list, 1), "xt_tv_sub_account_name"));

        view(row(list, 1), "xt_iv_update").performClick();
        form = await(SecondaryAccountModifyFragment.class);
        assertEquals("小号二号", text(form, "xt_et_small"));
        type(form, "xt_et_small", "二号改名");
        tap(form, "xt_tv_determine");
        awaitToast("修改成功");
        waitFor("renamed row", () -> "二号改名".equals(item(1).getNickname()));

        view(row(list, 1), "xt_iv_default").performClick();
        waitFor("new default", () -> item(1).getIsDefault() == 1);
        assertEquals(0, item(0).getIsDefault());
        // Making position 1 the default clears position 0, both in the adapter and on the server.
        assertEquals(1, serverList().getJSONObject(1).getInt("is_default"));
        assertEquals(0, serverList().getJSONObject(0).getInt("is_default"));

        view(row(list, 1), "xt_iv_delete").performClick();
        click(await(MsgAlertDialog.class), "msg_alert_confirm");
        SecondaryAccountDeleteDialog captcha = await(SecondaryAccountDeleteDialog.class);
        // 0000 is rejected with 验证码错误; the accepted code is read from BitmapCodeHelper and
        // lower-cased.
        type(captcha, "xt_edit_code", "0000");
        click(captcha, "xt_tv_confirm_submit");
        assertEquals("验证码错误", toast());
        type(captcha, "xt_edit_code", BitmapCodeHelper.with().getVerifyCode().toLowerCase());
        click(captcha, "xt_tv_confirm_submit");
        awaitToast("删除成功");
        awaitRows(1);
        // The server list drops to one entry, matching the one remaining row.
        assertEquals(1, serverList().length());
    }

    @Test
    public void switchingLogsTheGameOutThenLogsIntoTheChosenSmallAccount() throws Exception {
        Heard heard = loginAsSeededPlayer();
        String firstUid = AccountManager.with().getUid();
        // Two more small accounts are created straight on the server, making three: index 1 stays
        // usable and index 2 is disabled below by setting its status to 0.
        post(HostConstants.userPlayRegister, "token", AccountManager.with().getToken(), "nickname", "小号二号", "mac", "");
        post(HostConstants.userPlayRegister, "token", AccountManager.with().getToken(), "nickname", "停用小号", "mac", "");
        String secondUid = serverList().getJSONObject(1).getString("uid");
        server.setSubAccountStatus(serverList().getJSONObject(2).getString("uid"), 0);
        List<Integer> logouts = new ArrayList<>();
        XTApiManager.with().setOnLogoutCallback(logouts::add);

        SecondaryAccountListFragment screen = openList("xt_iv_change_sub_account");
        awaitRows(3);
        view(row(list, 2), "xt_root_layout").performClick(); // a disabled one: no switch
        tap(screen, "secondary_account_list_switcher");
        // Picking a disabled account and pressing switch only shows a toast; no confirmation
        // dialog appears.
        assertEquals("当前小号不可用", toast());
        assertNull(shown(SecondaryAccountSwitcherDialog.class));

        view(row(list, 1), "xt_root_layout").performClick();
        tap(screen, "secondary_account_list_switcher");
        SecondaryAccountSwitcherDialog confirm = await(SecondaryAccountSwitcherDialog.class);
        assertEquals("小号二号", text(confirm, "secondary_account_switcher"));
        tap(confirm, "secondary_account_switcher_confirm");

        waitFor("logout", () -> !logouts.isEmpty());
        // The logout callback fires exactly once, with code 1, and the menu, the float window and
        // the stored secondary account are all gone before the new login.
        assertEquals(List.of(1), logouts);
        assertNull(shown(MenuFragment.class));
        assertFalse(XTApiManager.with().isShowingFloatWindow());
        assertNull(AccountManager.with().getSecondaryAccount());

        await(AutoLoginDialog.class);
        later(3000);
        waitFor("second login", () -> heard.events.contains("authSuccess " + secondUid));
        // The events show one init, the first account's login and then the chosen account's login,
        // with nothing else in between.
        assertEquals(List.of("initSuccess", "authSuccess " + firstUid, "authSuccess " + secondUid), heard.events);
        // The stored uid updates after the switch, so it is polled rather than read once.
        waitFor("stored small account", () -> secondUid.equals(AccountManager.with().getUid()));
    }
}
