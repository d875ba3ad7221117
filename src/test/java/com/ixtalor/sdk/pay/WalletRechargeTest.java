/*
 * Drives the wallet top-up screen, reached from the account menu, and checks the balance it shows
 * against what the web pay page and the server report. openTopUp logs in, opens the wallet, waits
 * for the starting balance of 50.00 and then opens the top-up screen. payPage presses 支付 and
 * returns the pay page that opens. The tests check three things: abandoning the page fails without
 * changing the balance, a paid report from the page counts only once the server has marked the
 * order paid, and a missing amount or a missing pay app stops the flow before any page starts.
 */
package com.ixtalor.sdk.pay;

import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.ui.account.AccountFragment;
import com.ixtalor.sdk.ui.common.MsgAlertDialog;
import com.ixtalor.sdk.ui.payment.WebPayActivity;
import com.ixtalor.sdk.ui.wallet.WalletFragment;
import com.ixtalor.sdk.ui.wallet.WalletRechargeFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Menu → 账户 → 钱包 → 充值 tops up the platform balance through the web pay page. */
public class WalletRechargeTest extends PayHarness {

    /**
     * Set only by openTopUp, so it is null until openTopUp has run;
     * theServerConfirmsWhatThePageReports reads it afterwards to see the wallet reload.
     */
    private WalletFragment wallet;

    @Test
    public void leavingThePageLeavesTheBalance() {
        installApp("com.tencent.mm");
        WalletRechargeFragment topUp = openTopUp();
        assertEquals("50.00", text(topUp, "xt_tv_current_balance"));
        click(topUp, "xt_text_pay_200");
        WebPayActivity page = payPage(topUp);
        assertTrue(pageHtml(page).contains("钱包充值 RC1"));
        back(page);
        click(await(page, MsgAlertDialog.class), "msg_alert_confirm");
        settle();
        assertEquals("支付失败", toast());
        assertEquals("50.00", text(topUp, "xt_tv_current_balance"));
    }

    @Test
    public void theServerConfirmsWhatThePageReports() {
        installApp("com.eg.android.AlipayGphone");
        WalletRechargeFragment topUp = openTopUp();
        click(topUp, "xt_layout_zfb_pay");
        click(topUp, "xt_text_pay_customize");
        type(topUp, "xt_et_amount", "200");
        WebPayActivity page = payPage(topUp);
        pageReportsPaid(page); // the page says paid, but nothing was paid
        awaitToast("充值失败");

        pause();
        page = payPage(topUp);
        // Marking the second order, RC2, paid before the page reports is what turns this report
        // into 充值成功; the balance becomes 50.00 + 200 = 250.00.
        server.markRechargePaid("RC2");
        pageReportsPaid(page);
        awaitToast("充值成功");
        assertEquals("250.00", text(topUp, "xt_tv_current_balance"));
        waitFor("the wallet to reload", () -> text(wallet, "xt_tv_over").equals("250.00"));
    }

    @Test
    public void amountAndAppAreCheckedFirst() {
        WalletRechargeFragment topUp = openTopUp();
        click(topUp, "xt_text_pay_customize");
        click(topUp, "xt_tv_pay");
        assertEquals("请选择充值金额", toast());
        // The amount check passes once 500 is chosen, so the pay-app check runs next. No app is
        // installed in this test, so it fails with the WeChat message.
        click(topUp, "xt_text_pay_500");
        click(topUp, "xt_tv_pay");
        assertEquals("未检测到微信客户端，请安装后重试。", toast());
        settle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private WalletRechargeFragment openTopUp() {
        loginAsSeededPlayer();
        XTApiManager.with().showMenu(true);
        click(await(AccountFragment.class), "xt_ll_wallet_over");
        wallet = await(WalletFragment.class);
        waitFor("the balance", () -> text(wallet, "xt_tv_over").equals("50.00"));
        click(wallet, "xt_tv_pay");
        return await(WalletRechargeFragment.class);
    }

    /** 支付, then the pay page the top-up opens. */
    private WebPayActivity payPage(WalletRechargeFragment topUp) {
        destroyFinished();
        click(topUp, "xt_tv_pay");
        return awaitPayPage(activity);
    }
}
