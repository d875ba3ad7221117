/*
 * Runs the game's recharge call from start to finish and checks what the game hears back. The
 * order screen shows the CP number, name and price from order(). Closing the QR dialog reports 0
 * or 1 depending on whether the server has the order paid. Logout, a missing login, an unverified
 * player, the play-time limit and a lost token each keep the order from completing.
 */
package com.ixtalor.sdk.pay;

import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.addiction.AntiAddictionAlertDialog;
import com.ixtalor.sdk.realname.RealNameAddictionEditorDialog;
import com.ixtalor.sdk.ui.auth.TokenExceedAlertDialog;
import com.ixtalor.sdk.ui.goods.GamePropsBuyActivity;
import com.ixtalor.sdk.ui.goods.OrderCreateFailureDialog;
import com.ixtalor.sdk.ui.payment.ScanQRCodePayDialog;

import org.junit.Test;

import java.util.List;

import xtserver.XtServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The game's recharge opens the order screen, and the result comes back to the game. */
public class RechargeOrderTest extends PayHarness {

    @Test
    public void unpaidOrderReportsFailureToTheGame() {
        openOrder(6, "￥0.0");
        // The label adds two spaces before the CP number given in order().
        assertEquals("订单编号:  CP-7", text(buy, "xt_tv_order_number"));
        assertEquals("元宝", text(buy, "xt_tv_props_name"));
        assertEquals("￥6.0", text(buy, "xt_tv_price"));

        payWithCode("123456");
        click(await(buy, ScanQRCodePayDialog.class), "scan_qr_code_close");
        assertEquals("支付失败", completedDialog());
        assertEquals(List.of(0), paid);
        assertTrue(buy.isFinishing());
    }

    @Test
    public void paidOrderReportsSuccessToTheGame() {
        openOrder(6, "￥0.0");
        payWithCode("123456");
        ScanQRCodePayDialog qr = await(buy, ScanQRCodePayDialog.class);
        // Marked paid before closing, so the check made on close finds it paid.
        server.markOrderPaid("SO1");
        click(qr, "scan_qr_code_close");
        assertEquals("支付成功", completedDialog());
        assertEquals(List.of(1), paid);
    }

    @Test
    public void logoutClosesTheScreen() {
        openOrder(6, "￥0.0");
        XTApiManager.with().logout();
        waitFor("the screen to close", buy::isFinishing);
        // Logout finishes the screen without calling the game's callback.
        assertTrue(paid.isEmpty());
    }

    @Test
    public void withoutLoginOnlyAToast() {
        // Registered but not logged in: recharge only toasts and starts no activity.
        register();
        XTApiManager.with().recharge(order(6), paid::add);
        settle();
        assertEquals("请先登录", toast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(paid.isEmpty());
    }

    @Test
    public void unverifiedPlayerVerifiesBeforeTheOrder() {
        server.setRealNamePolicy(1, 1, 0); // an ID card is required; guests may play
        Heard heard = register();
        XTApiManager.with().login(heard);
        acceptPrivacyPrompt();
        signUpOnQuickRegisterTab(); // quick register, then the real-name gate
        waitFor("the real-name prompt", () -> shadowOf(activity).peekNextStartedActivity() != null);
        AntiAddictionAlertDialog gate = startedActivity(activity, AntiAddictionAlertDialog.class);
        view(gate, "anti_addiction_alert_cancel").performClick(); // 游客
        settle();

        XTApiManager.with().recharge(order(6), paid::add); // no order without a real name
        buy = startedActivity(activity, GamePropsBuyActivity.class);
        // The order fails without a real name, and the failure dialog's continue button opens the
        // real-name editor.
        click(await(buy, OrderCreateFailureDialog.class), "xt_tv_continue_auth");
        RealNameAddictionEditorDialog editor = await(buy, RealNameAddictionEditorDialog.class);
        type(editor, "xt_tv_name", "李四");
        type(editor, "xt_tv_card", "110101199003070038");
        click(editor, "xt_tv_confirm_submit");
        // The order screen showing a balance of 0.00 is taken as the sign that the order was
        // created after verification.
        waitFor("order SO1", () -> text(buy, "xt_tv_over").equals("0.00"));
    }

    @Test
    public void refusedOrders() throws Exception {
        loginAsSeededPlayer();
        // 302: the play-time limit is reached, so the anti-addiction notice replaces the screen.
        server.setIndulgeCode(1);
        XTApiManager.with().recharge(order(6), paid::add);
        buy = startedActivity(activity, GamePropsBuyActivity.class);
        waitFor("the screen to close", buy::isFinishing);
        // The notice is started from the order screen, which then finishes.
        assertEquals(AntiAddictionAlertDialog.class.getName(),
                shadowOf(buy).getNextStartedActivity().getComponent().getClassName());

        // 1001: the server no longer knows the token.
        XtServerStandIn.stop();
        // The field is reassigned so that later calls reach the new server, which holds no login.
        server = XtServerStandIn.start();
        XTApiManager.with().recharge(order(6), paid::add);
        buy = startedActivity(activity, GamePropsBuyActivity.class);
        // The token error opens its alert, and the game hears nothing.
        await(buy, TokenExceedAlertDialog.class);
        assertTrue(paid.isEmpty());
    }
}
