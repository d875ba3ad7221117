/*
 * Covers what follows the account login: picking or creating a small account from the list, the
 * login result the game receives, a notice when the game server has not opened yet, and logout
 * when the stored token is no longer accepted. Tests seed the platform directly with post() and
 * the server handle from AuthSteps, then drive dialogs by view id and wait on the Heard listener,
 * AccountManager and preferences. Each successful login in these tests reports authSuccess with
 * the small account's uid, not the main account's.
 */
package com.ixtalor.sdk.auth;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixtalor.core.util.PreferencesHelper;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.data.AuthResult;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.Account;
import com.ixtalor.sdk.data.model.SecondaryAccount;
import com.ixtalor.sdk.data.model.SecondaryAccountLoginResult;
import com.ixtalor.sdk.ui.auth.AuthSwitcherDialog;
import com.ixtalor.sdk.ui.auth.AutoLoginDialog;
import com.ixtalor.sdk.ui.auth.CreateSecondaryAccountDialog;
import com.ixtalor.sdk.ui.auth.SecondaryAccountListDialog;
import com.ixtalor.sdk.ui.auth.TokenExceedAlertDialog;
import com.ixtalor.sdk.ui.common.UnopenedServiceDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import xtserver.XtServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Choosing the small account, finishing the login, the server-not-open notice, an expired token. */
public class SmallAccountJobsTest extends AuthSteps {

    /**
     * The seeding posts use the player's own token, so the list the SDK fetches after login holds
     * this one row, and the SDK must show the list instead of logging straight in.
     */
    @Test
    public void choosingOrCreatingASmallAccount() throws Exception {
        // The player already has a small account on the platform, but none is the default.
        String token = post("/user/login", "username", "xtdemo01", "password", "demo1234")
                .getJSONObject("data").getJSONObject("userInfo").getString("token");
        post("/user/userPlayRegister", "token", token, "nickname", "老号一", "mac", "");
        post("/user/userPlayTransfer", "token", token, "id", "1", "is_all", "1");

        Heard heard = register();
        openLoginDialog(heard);
        accountLogin("xtdemo01", "demo1234");
        SecondaryAccountListDialog list = await(SecondaryAccountListDialog.class);
        assertNull("the login dialog closed", shown(AuthSwitcherDialog.class));
        // First use: a tips popup points at the list after 300 ms; closing it tells the platform.
        later(300);
        PopupWindow tips = shadowApp().getLatestPopupWindow();
        assertTrue(tips.isShowing());
        view(tips.getContentView(), "xt_iv_close").performClick();
        assertFalse(tips.isShowing());

        // 取消 goes back to the login dialog.
        click(list, "xt_tv_cancel");
        // After 600 ms the player logs in again; the fresh list must still hold only the seeded
        // row, shown by its nickname.
        later(600);
        accountLogin("xtdemo01", "demo1234");
        list = await(SecondaryAccountListDialog.class);
        assertEquals(1, rows(list).getCount());
        assertEquals("老号一", ((TextView) row(list, 0, "xt_tv_small_account")).getText().toString());

        // The only row starts selected; tapping it clears the choice, and 登录 asks for one.
        row(list, 0, "xt_root_layout").performClick();
        // With the only row deselected, submitting is refused with a toast and no login result is
        // reported.
        click(list, "xt_tv_submit");
        settle();
        assertEquals("请选择要登录的小号", toast());

        // 添加: a name of 3-12 characters creates a new small account and the list comes back.
        click(list, "xt_tv_add_account");
        CreateSecondaryAccountDialog create = await(CreateSecondaryAccountDialog.class);
        // "ab" has 2 characters, one under the minimum of 3, so it is refused with a toast; 新号一
        // has exactly 3 and is accepted.
        type(create, "xt_et_nickname", "ab");
        click(create, "xt_tv_submit");
        settle();
        assertEquals("请输入3-12位的名字", toast());
        type(create, "xt_et_nickname", "新号一");
        click(create, "xt_tv_submit");
        // The list dialog is looked up afresh because it is shown again after creation; the new
        // row sits at position 1, after the seeded one.
        waitFor("new list", () -> shown(SecondaryAccountListDialog.class) != null
                && rows(shown(SecondaryAccountListDialog.class)).getCount() == 2);
        SecondaryAccountListDialog again = shown(SecondaryAccountListDialog.class);

        // The default icon makes 新号一 the default on the platform; the player picks it and logs in.
        row(again, 1, "xt_iv_default").performClick();
        // The wait ends once the row's own item reports is_default 1, not just after the icon tap.
        waitFor("default set", () -> ((SecondaryAccount) rows(again).getItem(1)).getIsDefault() == 1);
        row(again, 1, "xt_root_layout").performClick();
        click(again, "xt_tv_submit");
        waitFor("login", () -> heard.has("auth"));
        // After login the platform's sub list is fetched with the stored main token; the created
        // row at index 1 must be the default and its uid must be the one in authSuccess.
        JSONArray subs = post("/user/getSubList", "token", AccountManager.with().getToken())
                .getJSONObject("data").getJSONArray("subList");
        JSONObject created = subs.getJSONObject(1);
        assertEquals("新号一", created.getString("nickname"));
        assertEquals(1, created.getInt("is_default"));
        assertEquals(List.of("initSuccess", "authSuccess " + created.getString("uid")), heard.events);
    }

    private static ListAdapter rows(SecondaryAccountListDialog list) {
        return ((ListView) view(list, "xt_list_view")).getAdapter();
    }

    /** A view of a list row, as the list binds it. */
    private static View row(SecondaryAccountListDialog list, int position, String id) {
        // getView is called with no convertView, so the adapter binds a fresh row view outside the
        // ListView's shown children; clicks on it run the listeners the adapter attached.
        ListView listView = view(list, "xt_list_view");
        return view(listView.getAdapter().getView(position, null, listView), id);
    }

    @Test
    public void smallAccountLoginEndsInAuthSuccessWithItsToken() throws Exception {
        // The report flag 0 is set on the server before login and is checked below through
        // isReport.
        server.setReport(0);
        Heard heard = loginAsSeededPlayer();
        SecondaryAccountLoginResult sub = AccountManager.with().getSecondaryAccount();
        assertEquals(List.of("initSuccess", "authSuccess " + sub.getUid()), heard.events);
        AuthResult auth = heard.auth;
        // The nickname is xh followed by eight lowercase letters or digits; the token given to the
        // game is the small account's play token, which differs from the main account token.
        assertTrue(auth.getNickname().matches("xh[a-z0-9]{8}"));
        assertEquals(sub.getUserPlayToken(), auth.getToken());
        assertNotEquals(AccountManager.with().getToken(), auth.getToken());
        assertEquals("110101199001011234", auth.getIdCard());
        assertEquals("张三", auth.getRealName());
        Account account = AccountManager.with().getAccount();
        assertEquals("110101199001011234", account.getIdCard());
        assertTrue(account.getPi().startsWith("PI"));
        assertTrue("is_report 0 turns PI reporting on", AccountManager.with().isReport());
        assertNull(shown(AuthSwitcherDialog.class));

        // A switch leaves the small account to use next: it wins over the default, once.
        post("/user/userPlayRegister", "token", AccountManager.with().getToken(), "nickname", "第二号", "mac", "");
        // The next login goes through the auto-login dialog; after 3000 ms it completes with uid
        // 100002, and the stored key reads back empty.
        PreferencesHelper.getDefault().put("secondary_account_uid", "100002");
        Heard next = heard();
        XTApiManager.with().login(next);
        await(AutoLoginDialog.class);
        later(3000);
        waitFor("login", () -> next.has("auth"));
        assertEquals(List.of("authSuccess 100002"), next.events);
        assertEquals("", PreferencesHelper.getDefault().getString("secondary_account_uid", ""));
    }

    @Test
    public void serverNotOpenYetOffersOnlyTheExit() {
        // The opening time is one hour ahead in epoch seconds; the expected text is built from
        // open * 1000 milliseconds with the same pattern and the device locale.
        long open = System.currentTimeMillis() / 1000 + 3600;
        server.setServerOpenTime(open);
        List<String> exits = new ArrayList<>();
        Heard heard = register();
        XTApiManager.with().setOnExitGameCallback(() -> exits.add("exit"));
        openLoginDialog(heard);
        accountLogin("xtdemo01", "demo1234");

        UnopenedServiceDialog notice = await(UnopenedServiceDialog.class);
        assertFalse(notice.isCancelable());
        assertEquals(new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault()).format(new Date(open * 1000)),
                text(notice, "xt_tv_time"));
        assertEquals("暂未开服", text(notice, "xt_tv_content"));
        // The only button calls the exit callback; no login result is reported, so heard keeps
        // just initSuccess.
        click(notice, "xt_tv_confirm_submit");
        settle();
        assertEquals(List.of("exit"), exits);
        assertEquals("no login result", List.of("initSuccess"), heard.events);
    }

    @Test
    public void expiredTokenLogsThePlayerOut() throws Exception {
        Heard heard = loginAsSeededPlayer();
        List<Integer> logouts = new ArrayList<>();
        XTApiManager.with().setOnLogoutCallback(logouts::add);
        // The platform restarts and no longer knows the stored token.
        XtServerStandIn.stop();
        server = XtServerStandIn.start();

        XTApiManager.with().startAutoLogin();
        await(AutoLoginDialog.class);
        later(3000);
        TokenExceedAlertDialog alert = await(TokenExceedAlertDialog.class);
        waitFor("logout", () -> !logouts.isEmpty());
        assertEquals(List.of(1), logouts);
        assertNull(AccountManager.with().getAccount());
        assertNull(AccountManager.with().getSecondaryAccount());
        assertNull(shown(AutoLoginDialog.class));
        // heard.events.get(1) is whatever the first login reported, so this proves the failed
        // auto-login added no event.
        assertEquals(List.of("initSuccess", heard.events.get(1)), heard.events);

        // Confirming the alert only closes it.
        click(alert, "token_exceed_confirm");
        settle();
        assertNull(shown(TokenExceedAlertDialog.class));
    }
}
