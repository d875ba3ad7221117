/*
 * Robolectric tests of the plug-in's pay path built on PayHarness. The first test logs in, reports
 * a role, and pays with JSON holding only a price and a CP number. It checks the order handed to
 * the buy screen, then a failed payment and a successful one as reported to the host. The second
 * test feeds empty and malformed pay data and checks that both fail before any activity starts.
 * The helpers share the plugin field and read results from getNotifications, whose last entry is
 * the newest.
 */
package com.elbeto.sdk.union.plugin;

import com.elbeto.sdk.union.api.PayInfo;
import com.elbeto.sdk.union.api.RoleInfo;
import com.ixtalor.sdk.data.OrderBody;
import com.ixtalor.sdk.pay.PayHarness;
import com.ixtalor.sdk.ui.goods.GamePropsBuyActivity;
import com.ixtalor.sdk.ui.payment.ScanQRCodePayDialog;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** P3: the union host's pay goes through XT's recharge, with the last reported role filling gaps. */
public class G3011SDKPluginPayTest extends PayHarness {

    private G3011SDKPlugin plugin;

    @Test
    public void payUsesTheCachedRoleAndReportsTheResult() {
        logIn();
        // Per the assertion below, the second to fifth arguments supply the server id, server
        // name, role id and role name that payInfo leaves empty.
        plugin.onReportRoleInfo(new RoleInfo("levelUp", "s1", "一区", "r1", "小明", "10", "100"));
        // Only productPrice and cpNumber are set, and the assertion expects 游戏充值 as both the
        // product name and the description.
        PayInfo payInfo = new PayInfo("{\"productPrice\":6,\"cpNumber\":\"CP-9\"}", "", "", "", "", "");
        plugin.pay(activity, payInfo);
        OrderBody body = shadowOf(activity).peekNextStartedActivity().getExtras().getParcelable("order_pay_params");
        assertEquals("CP-9 游戏充值 游戏充值 6.0 s1 一区 r1 小明", body.getCpNumber() + " " + body.getProductName() + " "
                + body.getProductDesc() + " " + body.getProductPrice() + " " + body.getGameServerId() + " "
                + body.getGameServerName() + " " + body.getRoleId() + " " + body.getRoleName());
        // The QR code is closed without the order being paid, so the host hears payFailed.
        payAndClose(false);
        assertEquals("payFailed 支付失败", last());

        // The same payInfo is paid again, but this time the order is marked paid before the QR
        // code closes.
        plugin.pay(activity, payInfo);
        payAndClose(true);
        assertEquals("paySuccess", last());
    }

    @Test
    public void badPayDataFailsWithoutXt() throws Exception {
        // There is no login here, so bad pay data must be rejected before anything reaches XT.
        plugin = new G3011SDKPlugin(activity);
        plugin.pay(activity, new PayInfo("", "元宝", "s1", "一区", "r1", "小明"));
        assertEquals("payFailed server pay data is null", last());
        plugin.pay(activity, new PayInfo("{productPrice", "元宝", "s1", "一区", "r1", "小明"));
        // The expected message is whatever org.json raises for the same text, so the test does not
        // hard-code the parser's wording.
        assertEquals(List.of("payFailed server pay data is null", "payFailed " + parseError("{productPrice")),
                plugin.getNotifications());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** P1 as the union host runs it: the plug-in registers XT and the player logs in on the account tab. */
    private void logIn() {
        plugin = new G3011SDKPlugin(activity);
        plugin.setCurrentActivity(activity);
        plugin.login(activity);
        seededPlayerLogsIn();
        waitFor("login", () -> last() != null && last().startsWith("login"));
        assertEquals("loginSuccess", last().split(" ")[0]);
        settle();
    }

    /** The player pays the order with the pay code and closes the QR code, paid or not. */
    private void payAndClose(boolean paidMeanwhile) {
        destroyFinished();
        buy = startedActivity(activity, GamePropsBuyActivity.class);
        awaitDue("￥0.0");
        payWithCode("123456");
        ScanQRCodePayDialog qr = await(buy, ScanQRCodePayDialog.class);
        if (paidMeanwhile) server.markOrderPaid("SO2");
        click(qr, "scan_qr_code_close");
        completedDialog();
    }

    /**
     * Returns JSONObject's own parse message, and fails the test if the text happens to parse.
     */
    private static String parseError(String json) throws Exception {
        try {
            new JSONObject(json);
            throw new AssertionError("parsed " + json);
        } catch (JSONException e) {
            return e.getMessage();
        }
    }

    private String last() {
        List<String> all = plugin.getNotifications();
        // Returns null when nothing has been reported yet; otherwise it returns the newest
        // notification.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }
}
