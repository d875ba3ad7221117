package com.elbeto.sdk.union.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.elbeto.sdk.union.api.PayInfo;
import com.elbeto.sdk.union.api.RoleInfo;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.data.OrderBody;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.session.SessionHarness;
import com.ixtalor.sdk.ui.common.MsgAlertDialog;
import com.ixtalor.sdk.ui.picture.PictureSelectorDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * P4, P5 and P6: the plug-in driven as the union host drives it, after its login: the role report
 * and the cache pay reads, the logout notification, the exit and the forwarded activity results.
 */
public class G3011SDKPluginSessionTest extends SessionHarness {

    /**
     * Callbacks may add here from SDK threads while waitFor reads on the test thread, so the list
     * must allow concurrent reads and writes.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private G3011SDKPlugin plugin;

    /** The host loads the plug-in and logs the seeded player in through it (P1, P2). */
    private void loggedIn() {
        // The current activity and the logout listener are set before login, so the very first
        // logout already has a listener to reach.
        plugin = new G3011SDKPlugin(activity);
        plugin.setCurrentActivity(activity);
        plugin.setOnSdkLogoutListener(data -> events.add("logout"));
        plugin.login(activity);
        seededPlayerLogsIn();
        // The host's user appears asynchronously; settle then runs what the login left posted.
        waitFor("host login", () -> plugin.getCurrentUser() != null);
        settle();
    }

    private OrderBody pay(PayInfo info) {
        plugin.pay(activity, info);
        // Takes the intent that pay started off the queue; if pay started none, order is null and
        // the next line throws.
        Intent order = shadowApp().getNextStartedActivity();
        return order.getParcelableExtra("order_pay_params");
    }

    /** P4: the role goes up with the fixed defaults, and pay fills empty server and role from it. */
    @Test
    public void roleReportFillsDefaultsAndThePayCache() throws Exception {
        recordRequests();
        loggedIn();
        // The two trailing empty fields stay empty in the report, and the plug-in adds its fixed
        // 0|0|0|unknown|1转|0 values.
        plugin.onReportRoleInfo(new RoleInfo("levelUp", "s1", "青云", "r9", "剑仙", "", ""));
        waitFor("role report", () -> sent("/user/setUserPlayInfo").size() == 1);
        Map<String, String> form = sent("/user/setUserPlayInfo").get(0);
        assertEquals("s1|青云|r9|剑仙||0|0|0|unknown|1转|0|", roleFields(form));

        // A null role changes neither the server's copy nor the cache.
        plugin.onReportRoleInfo(null);
        settle();
        // Still one post: the null report sent nothing.
        assertEquals(1, sent("/user/setUserPlayInfo").size());

        // Name, server and role are empty here. The name and description default to 游戏充值, and
        // server and role come from the last role report. productPrice 6 reads back as 6.0.
        OrderBody order = pay(new PayInfo("{\"productPrice\":6,\"cpNumber\":\"CP1\"}", "", "", "", "", ""));
        assertEquals("游戏充值|游戏充值|6.0|CP1|s1|青云|r9|剑仙", order.getProductName() + "|" + order.getProductDesc() + "|"
                + order.getProductPrice() + "|" + order.getCpNumber() + "|" + order.getGameServerId() + "|"
                + order.getGameServerName() + "|" + order.getRoleId() + "|" + order.getRoleName());
        // Values given in PayInfo win over the cached role.
        order = pay(new PayInfo("{\"productPrice\":30,\"cpNumber\":\"CP2\"}", "月卡", "s2", "紫霄", "r1", "刀客"));
        assertEquals("月卡|s2|紫霄|r1|刀客", order.getProductName() + "|" + order.getGameServerId() + "|"
                + order.getGameServerName() + "|" + order.getRoleId() + "|" + order.getRoleName());
    }

    /** P5: a logout reaches the game's SDK-logout listener and clears the host's user. */
    @Test
    public void logoutReachesTheGamesListener() {
        loggedIn();
        assertTrue(XTApiManager.with().isShowingFloatWindow());
        plugin.logout(activity);
        waitFor("logout", () -> events.contains("logout"));
        assertNull(plugin.getCurrentUser());
        assertFalse(XTApiManager.with().isShowingFloatWindow());
        // The token is cleared to an empty string, not to null.
        assertEquals("", AccountManager.with().getToken());

        // With no listener set, a logout is only logged.
        plugin.setOnSdkLogoutListener(null);
        plugin.logout(activity);
        settle();
        // Still one entry: the second logout reached no listener.
        assertEquals("[logout]", events.toString());
    }

    /** P6: exit asks through XT's dialog; confirm runs the game's exit hook, then ends the process. */
    @Test
    public void exitConfirmsThenEndsTheProcess() {
        loggedIn();
        List<String> notified = plugin.getNotifications();
        plugin.exit(activity, null, () -> events.add("sdkExit"));
        click(await(MsgAlertDialog.class), "msg_alert_cancel");
        settle();
        assertTrue("a cancel tells nobody", events.isEmpty());
        // A cancel leaves the plug-in's notifications as they were.
        assertEquals(notified, plugin.getNotifications());

        plugin.exit(activity, null, () -> events.add("sdkExit"));
        MsgAlertDialog dialog = await(MsgAlertDialog.class);
        // trapExit returns the exit status; the game's hook has already run by then, as the next
        // assertion shows.
        assertEquals(0, trapExit(() -> click(dialog, "msg_alert_confirm")));
        assertEquals("[sdkExit]", events.toString());

        // Without an exit listener XT still exits.
        plugin.exit(activity, null, null);
        MsgAlertDialog again = await(MsgAlertDialog.class);
        assertEquals(0, trapExit(() -> click(again, "msg_alert_confirm")));
    }

    /** P6: the host forwards activity results through the plug-in; a photo reaches the game. */
    @Test
    public void forwardedResultsFinishAPhoto() {
        loggedIn();
        // Both the permission and the camera feature are granted, so the selector's camera choice
        // can start the camera.
        shadowApp().grantPermissions(Manifest.permission.CAMERA);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        List<File> pictures = new CopyOnWriteArrayList<>();
        XTApiManager.with().showPicture(pictures::add);
        click(await(PictureSelectorDialog.class), "picture_selector_camera");
        settle();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        // The camera's result carries no data; the plug-in passes it on, and the crop starts from
        // it.
        plugin.onActivityResult(activity, camera.requestCode, Activity.RESULT_OK, null);
        settle();
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        // The crop's result; after it, exactly one .jpg reaches the game's callback.
        plugin.onActivityResult(activity, crop.requestCode, Activity.RESULT_OK, new Intent());
        settle();
        assertEquals(1, pictures.size());
        assertTrue(pictures.get(0).getName().endsWith(".jpg"));
    }
}
