/*
 * The security pay code dialog stands between 支付 and the QR or pay page whenever balance or
 * voucher money is used. Only a correct six-digit code goes on; 免密 skips the dialog on later
 * orders. A player without a bound mobile is sent from the order screen to a fresh menu instead.
 * That last test first tops up the wallet through real-name verification and the pay page.
 */
package com.ixtalor.sdk.pay;

import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.ui.account.AccountFragment;
import com.ixtalor.sdk.ui.account.RealNameAuthFragment;
import com.ixtalor.sdk.ui.common.MsgAlertDialog;
import com.ixtalor.sdk.ui.menu.MenuFragment;
import com.ixtalor.sdk.ui.payment.ScanQRCodePayDialog;
import com.ixtalor.sdk.ui.payment.SecurityPayCodeDialog;
import com.ixtalor.sdk.ui.payment.WebPayActivity;
import com.ixtalor.sdk.ui.wallet.WalletFragment;
import com.ixtalor.sdk.ui.wallet.WalletRechargeFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Balance or voucher money asks for the security pay code, unless the player waived it;
 * without a bound mobile the player is sent to the menu instead.
 */
public class SecurityPayCodeTest extends PayHarness {

    @Test
    public void onlyTheRightSixDigitCodeGoesOnToPay() {
        openOrder(6, "￥0.0"); // the voucher covers it
        // Five digits are refused in the dialog itself, before any check against the server.
        payWithCode("12345");
        assertEquals("请输入6位纯数字的支付密码", toast());
        SecurityPayCodeDialog dialog = await(buy, SecurityPayCodeDialog.class);
        // Lets the next submit get past the dialog's single-click guard.
        pause();
        type(dialog, "xt_custom_pwd_input", "654321");
        click(dialog, "xt_tv_submit");
        awaitToast("支付密码错误");
        // A wrong code keeps the dialog open and opens no QR dialog.
        assertNull(find(buy.getFragmentManager(), ScanQRCodePayDialog.class));

        pause();
        type(dialog, "xt_custom_pwd_input", "123456");
        click(dialog, "xt_tv_submit");
        await(buy, ScanQRCodePayDialog.class);
        // The right code closes the dialog and moves on to the QR dialog.
        assertNull(find(buy.getFragmentManager(), SecurityPayCodeDialog.class));
    }

    @Test
    public void passwordFreeSkipsTheCodeNextTime() {
        openOrder(6, "￥0.0");
        view(buy, "xt_tv_pay").performClick();
        SecurityPayCodeDialog dialog = await(buy, SecurityPayCodeDialog.class);
        // 免密 is switched on before the code is submitted, and the waiver takes effect from the
        // next order.
        click(dialog, "xt_tv_no_secret"); // 免密
        type(dialog, "xt_custom_pwd_input", "123456");
        click(dialog, "xt_tv_submit");
        click(await(buy, ScanQRCodePayDialog.class), "scan_qr_code_close");
        assertEquals("支付失败", completedDialog());

        openOrder(6, "￥0.0");
        view(buy, "xt_tv_pay").performClick();
        await(buy, ScanQRCodePayDialog.class);
        // On the second order, 支付 goes straight to the QR dialog.
        assertNull(find(buy.getFragmentManager(), SecurityPayCodeDialog.class));
    }

    @Test
    public void withoutABoundMobileTheBalanceSendsThePlayerToTheMenu() {
        // A new player from the quick-register tab: no mobile, no security code, no money.
        loginAsNewPlayer();

        // The wallet's top-up asks for the real name first, then 200 is paid through the pay page.
        installApp("com.tencent.mm");
        XTApiManager.with().showMenu(true);
        click(await(AccountFragment.class), "xt_ll_wallet_over");
        WalletFragment wallet = await(WalletFragment.class);
        click(wallet, "xt_tv_pay");
        // The wallet's prompt leads to the real-name form before any top-up.
        click(await(MsgAlertDialog.class), "msg_alert_confirm");
        RealNameAuthFragment form = await(RealNameAuthFragment.class);
        type(form, "realname_auth_edit_name", "李四");
        type(form, "realname_auth_edit_idcard", "110101199003075672");
        click(form, "realname_auth_submit");
        awaitToast("认证成功");
        back(form, "realname_auth_toolbar");
        pause();
        click(wallet, "xt_tv_pay");
        WalletRechargeFragment topUp = await(WalletRechargeFragment.class);
        click(topUp, "xt_text_pay_200");
        click(topUp, "xt_tv_pay");
        WebPayActivity page = awaitPayPage(activity);
        // RC1 is marked paid before the page reports, so the SDK's check finds the top-up paid.
        server.markRechargePaid("RC1");
        pageReportsPaid(page);
        awaitToast("充值成功");

        // The current menu is kept so a newly opened one can be told apart from it.
        MenuFragment menu = shown(MenuFragment.class);
        openOrder(6, "￥0.0"); // the balance covers it
        view(buy, "xt_tv_pay").performClick();
        MsgAlertDialog ask = await(buy, MsgAlertDialog.class);
        assertEquals("还未绑定手机号，现在去绑定?", text(ask, "msg_alert_content"));
        click(ask, "msg_alert_confirm");
        // A menu different from the saved one shows the player was sent to the menu, opened on the
        // account page.
        waitFor("a new menu", () -> shown(MenuFragment.class) != null && shown(MenuFragment.class) != menu);
        await(AccountFragment.class);
        // The order screen finishes, so the order is dropped.
        assertTrue(buy.isFinishing());
    }
}
