package com.ixtalor.sdk.session;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.widget.ListView;

import com.ixtalor.core.util.ActivityOrientation;
import com.ixtalor.sdk.XTApiCallbacks;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.data.OrderBody;
import com.ixtalor.sdk.data.RoleBody;
import com.ixtalor.sdk.ui.account.AccountFragment;
import com.ixtalor.sdk.ui.account.SecondaryAccountListFragment;
import com.ixtalor.sdk.ui.account.SecondaryAccountSwitcherDialog;
import com.ixtalor.sdk.ui.auth.AutoLoginDialog;
import com.ixtalor.sdk.ui.common.MsgAlertDialog;
import com.ixtalor.sdk.ui.goods.GameOrderEditDialog;

import org.junit.Test;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The role report, the screen orientation of the SDK's screens, the
 * after-switch auto-login setting, and the order edit dialog.
 */
public class GameCallsJobsTest extends SessionHarness {

    /**
     * Extend is empty, so the joined fields end in a trailing "|".
     */
    private static RoleBody role() {
        RoleBody role = new RoleBody();
        role.setServerId("s1");
        role.setServerName("青云");
        role.setRoleId("r9");
        role.setRoleName("剑仙");
        role.setRoleLevel("30");
        role.setRoleVipLevel("2");
        role.setRoleGold("100");
        role.setRoleDiamond("5");
        role.setRoleProfession("法师");
        role.setReincarnationLevel("1转");
        role.setCombat("8800");
        role.setExtend("");
        return role;
    }

    /** The game reports its role for the small account; with no login nothing is sent. */
    @Test
    public void roleIsReportedForTheSmallAccount() throws Exception {
        // Callbacks may add while waitFor reads, so a concurrent list is used.
        List<String> heard = new CopyOnWriteArrayList<>();
        XTApiCallbacks.OnUserPlayerCharactersCallbacks callbacks = new XTApiCallbacks.OnUserPlayerCharactersCallbacks() {
            @Override
            public void onSuccess() {
                heard.add("success");
            }

            @Override
            public void onFailure(String msg) {
                heard.add("failure " + msg);
            }
        };
        recordRequests();
        Heard login = register();
        // Before login there is no token, so nothing is sent and no callback runs.
        XTApiManager.with().setUserPlayerCharacters(role(), callbacks);
        settle();
        assertTrue(heard.isEmpty());
        // Nothing reaches the server either.
        assertTrue(sent("/user/setUserPlayInfo").isEmpty());

        loginAsSeededPlayer(login);
        XTApiManager.with().setUserPlayerCharacters(role(), callbacks);
        waitFor("role report", () -> !heard.isEmpty());
        assertEquals("[success]", heard.toString());
        Map<String, String> form = sent("/user/setUserPlayInfo").get(0);
        // The report goes out under the uid of the logged-in player.
        assertEquals(login.auth.getUid(), form.get("uid"));
        // The form's role fields, joined in the order of the setters above, with the empty extend
        // last.
        assertEquals("s1|青云|r9|剑仙|30|2|100|5|法师|1转|8800|", roleFields(form));
    }

    /** SDK screens take the game's orientation and give the old one back when they close. */
    @Test
    public void sdkScreensUseTheGamesOrientation() {
        Heard heard = register();
        // With no orientation set, an SDK screen leaves the activity alone.
        XTApiManager.with().showExitGameAlertDialog(() -> { });
        MsgAlertDialog dialog = await(MsgAlertDialog.class);
        // UNSPECIFIED is the activity's own value here; the SDK has not changed it.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        click(dialog, "msg_alert_cancel");
        settle();

        XTApiManager.with().setScreenOrientation(ActivityOrientation.LANDSCAPE);
        assertEquals(ActivityOrientation.LANDSCAPE, XTApiManager.with().getScreenOrientation());
        XTApiManager.with().showExitGameAlertDialog(() -> { });
        dialog = await(MsgAlertDialog.class);
        // While an SDK screen shows, the activity takes the game's orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        click(dialog, "msg_alert_cancel");
        settle();
        assertNull(shown(MsgAlertDialog.class));
        // Closing the screen gives back the earlier value.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        // The SDK's own activities take it too, e.g. the real-name prompt after login.
        server.setRealNamePolicy(1, 0, 0);
        loginAsNewPlayer(heard);
        Activity alert = nextAlert();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, alert.getRequestedOrientation());
    }

    /** The player switches small account from the menu: 账户 → 小号管理 → 切换 (current row preselected) → confirm. */
    private void switchSmallAccount() {
        XTApiManager.with().showMenu(true);
        click(await(AccountFragment.class), "xt_rl_trumpet_manage");
        SecondaryAccountListFragment list = await(SecondaryAccountListFragment.class);
        ListView rows = view(list, "secondary_account_list_view");
        // Switching acts on the preselected row, so rows must load first.
        waitFor("small accounts", () -> rows.getChildCount() > 0);
        click(list, "secondary_account_list_switcher");
        click(await(SecondaryAccountSwitcherDialog.class), "secondary_account_switcher_confirm");
        settle();
    }

    /** With auto login off a switch only logs out; on (the default) it logs in again. */
    @Test
    public void afterSwitchAutoLoginSetting() {
        // Before init the setting reads false.
        assertFalse(XTApiManager.with().isAfterSwitchAccountAutoLogin());
        listen();
        Heard heard = loginAsSeededPlayer();
        // After login the setting reads true by default.
        assertTrue(XTApiManager.with().isAfterSwitchAccountAutoLogin());

        XTApiManager.with().setAfterSwitchAccountAutoLogin(false);
        switchSmallAccount();
        // The switch logs out once. No auto-login follows, and the button is hidden.
        assertEquals("[1]", logouts.toString());
        assertNull(shown(AutoLoginDialog.class));
        assertFalse(XTApiManager.with().isShowingFloatWindow());

        XTApiManager.with().setAfterSwitchAccountAutoLogin(true);
        // Cleared so that authSuccess can only come from this switch.
        heard.events.clear();
        switchSmallAccount();
        // The switch with auto login on still logs out first, then logs in again.
        assertEquals("[1, 1]", logouts.toString());
        await(AutoLoginDialog.class);
        pass(Duration.ofSeconds(3));
        waitFor("login again", () -> heard.has("authSuccess"));
    }

    /** The game opens the order dialog; the typed fields come back as an OrderBody. */
    @Test
    public void orderEditDialogHandsTheTypedOrderToTheGame() {
        // With no activity, show returns null instead of a dialog.
        assertNull("no activity, no dialog", GameOrderEditDialog.show(null));
        List<OrderBody> orders = new CopyOnWriteArrayList<>();
        GameOrderEditDialog.show(activity).setOnPayCallback(orders::add);
        GameOrderEditDialog dialog = await(GameOrderEditDialog.class);
        type(dialog, "game_order_edit_goods_name", "元宝");
        type(dialog, "game_order_edit_goods_description", "60元宝");
        // The typed "6.50" comes back as the number 6.5.
        type(dialog, "game_order_edit_goods_price", "6.50");
        type(dialog, "game_order_edit_service_id", "s1");
        type(dialog, "game_order_edit_service_name", "青云");
        type(dialog, "game_order_edit_role_id", "r9");
        type(dialog, "game_order_edit_role_name", "剑仙");
        // Taken before the click, because the CP number is a millisecond time stamped at confirm,
        // so it is never less than before.
        long before = System.currentTimeMillis();
        click(dialog, "game_order_edit_confirm");
        settle();
        assertNull(shown(GameOrderEditDialog.class));
        OrderBody order = orders.get(0);
        assertEquals("元宝|60元宝|s1|青云|r9|剑仙", order.getProductName() + "|" + order.getProductDesc() + "|"
                + order.getGameServerId() + "|" + order.getGameServerName() + "|" + order.getRoleId() + "|" + order.getRoleName());
        assertEquals(6.5, order.getProductPrice(), 0);
        assertTrue(Long.parseLong(order.getCpNumber()) >= before);
    }
}
