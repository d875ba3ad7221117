/*
 * Checks the real-name form that a freshly registered player reaches from the account menu, once
 * when the server accepts the name and ID and once when the session has been taken over elsewhere.
 * openForm registers the heard list as the game's real-name callback before the form opens, so
 * every result these tests produce lands in it. The form's ViewSwitcher shows the state: child 0
 * is the entry form and child 1 is the verified summary.
 */
package com.ixtalor.sdk.menu;

import android.widget.ViewSwitcher;

import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.data.AuthResult;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.ui.account.RealNameAuthFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** A player who is not real-named verifies from the account tab; the game hears the result. */
public class RealNameTest extends MenuHarness {

    /**
     * Filled by the callback with each result; JUnit builds a new instance for each test, so
     * heard.get(0) is the first result of the current test.
     */
    private final List<AuthResult> heard = new ArrayList<>();

    private RealNameAuthFragment openForm() {
        loginAsNewPlayer();
        XTApiManager.with().setOnRealNameAuthCallbacks(heard::add);
        RealNameAuthFragment form = entry(openMenu(), "xt_rl_verified", RealNameAuthFragment.class);
        assertEquals(0, ((ViewSwitcher) view(form, "realname_auth_switcher")).getDisplayedChild());
        return form;
    }

    @Test
    public void verifiedNameReachesTheGameWithTheSmallAccount() {
        RealNameAuthFragment form = openForm();
        type(form, "realname_auth_edit_name", "Li Si");
        type(form, "realname_auth_edit_idcard", "110101199003075672");
        tap(form, "realname_auth_submit");
        // A name in Latin letters is refused on the form with a toast; heard.get(0) later carries
        // code 1, so this refusal produced no callback.
        assertEquals("请输入正确真实姓名", toast());

        type(form, "realname_auth_edit_name", "李四");
        tap(form, "realname_auth_submit");
        awaitToast("认证成功");
        waitFor("game callback", () -> !heard.isEmpty());
        AuthResult result = heard.get(0);
        assertEquals(1, result.getCode());
        assertEquals(AccountManager.with().getUid(), result.getUid());
        // The reported token is the play token, not the login token that getToken returns.
        assertEquals(AccountManager.with().getUserPlayToken(), result.getToken());
        assertEquals("李四", result.getRealName());
        assertEquals("110101199003075672", result.getIdCard());

        assertEquals(1, ((ViewSwitcher) view(form, "realname_auth_switcher")).getDisplayedChild());
        assertEquals("李*", text(form, "realname_auth_name"));
        // Masking keeps the first 6 and the last 4 of the 18 characters, giving 110101 + eight
        // stars + 5672, and the name keeps only its first character.
        assertEquals("110101********5672", text(form, "realname_auth_card"));
        waitFor("stored", () -> AccountManager.with().isRealNameAuth());
    }

    @Test
    public void rejectedVerificationTellsTheGameMinusOne() throws Exception {
        RealNameAuthFragment form = openForm();
        // Logging in elsewhere makes the server refuse this device's token.
        post(HostConstants.login, "username", AccountManager.with().getUsername(), "password", NEW_PLAYER_PASSWORD);
        type(form, "realname_auth_edit_name", "李四");
        type(form, "realname_auth_edit_idcard", "110101199003075672");
        tap(form, "realname_auth_submit");
        awaitToast("登录已过期，请重新登录");
        waitFor("game callback", () -> !heard.isEmpty());
        // A refused token gives code -1 and the switcher stays on child 0, so the form is still
        // there for another try.
        assertEquals(-1, heard.get(0).getCode());
        assertEquals(0, ((ViewSwitcher) view(form, "realname_auth_switcher")).getDisplayedChild());
    }
}
