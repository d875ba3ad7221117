/*
 * Covers the wallet screen in the account menu: its balance and record filter, what 充值 does when
 * the balance failed to load, and the real-name and age checks that run before the top-up screen
 * opens. The balance test creates a paid top-up on the server before the wallet opens, so the
 * screen's first load already includes it. filter opens the condition popup and picks a choice by
 * position, which lets the records test switch between the expenditure and income views.
 */
package com.ixtalor.sdk.menu;

import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.ui.account.AccountFragment;
import com.ixtalor.sdk.ui.account.RealNameAuthFragment;
import com.ixtalor.sdk.ui.common.MsgAlertDialog;
import com.ixtalor.sdk.ui.wallet.WalletFragment;
import com.ixtalor.sdk.ui.wallet.WalletRechargeFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import xtserver.XtServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The wallet, its records filter, and the real-name and age gate of its top-up. */
public class WalletTest extends MenuHarness {

    @Test
    public void walletShowsBalanceAndFiltersRecords() throws Exception {
        loginAsSeededPlayer();
        // A paid wallet top-up of 100 gives the seeded 50.00 an income record.
        String number = post(HostConstants.rechargeParking, "token", AccountManager.with().getToken(),
                "paycode", "wxpay", "amount", "100").getJSONObject("data").getString("ordernumber");
        // Marked paid so the top-up counts: the seeded 50.00 + 100 = 150.00, which is the balance
        // awaited below.
        server.markRechargePaid(number);

        WalletFragment wallet = entry(openMenu(), "xt_ll_wallet_over", WalletFragment.class);
        waitFor("balance", () -> "150.00".equals(text(wallet, "xt_tv_over")));
        assertEquals("0.00", text(wallet, "xt_tv_welfare_coin"));
        ListView records = view(wallet, "xt_wallet_list");
        waitFor("one record", () -> records.getAdapter().getCount() == 1);
        assertEquals("+100.00", text(row(records, 0), "xt_tv_amount"));

        // Position 2 is 支出; with no spending, the list is replaced by the no-data layout.
        filter(wallet, 2);
        assertEquals("支出", text(wallet, "xt_tv_condition"));
        waitFor("no expenditure", () -> view(wallet, "xt_layout_no_data_root").getVisibility() == View.VISIBLE);
        assertEquals("暂无数据", text(wallet, "xt_tv_no_data"));
        filter(wallet, 1);
        // Back on 收入 at position 1, the list layout returns with the same +100.00 row.
        waitFor("income", () -> view(wallet, "xt_wallet_spring").getVisibility() == View.VISIBLE);
        assertEquals("+100.00", text(row(records, 0), "xt_tv_amount"));

        // A real-named adult goes on to the top-up screen.
        tap(wallet, "xt_tv_pay");
        await(WalletRechargeFragment.class);
    }

    /** With the balance not loaded, 充值 asks for it again instead of opening the top-up. */
    @Test
    public void topUpWithoutALoadedBalanceAsksForItAgain() {
        loginAsSeededPlayer();
        AccountFragment account = openMenu();
        XtServerStandIn.stop(); // the network drops
        WalletFragment wallet = entry(account, "xt_ll_wallet_over", WalletFragment.class);
        awaitToast("网络异常");
        // The first toast is cleared, so the toast awaited after tapping 充值 has to be a new one.
        ShadowToast.reset();
        tap(wallet, "xt_tv_pay");
        awaitToast("网络异常");
        assertNull(shown(WalletRechargeFragment.class));
    }

    /** Opens the records filter and picks the choice at this position (全部, 收入, 支出). */
    private void filter(WalletFragment wallet, int position) {
        click(wallet, "xt_tv_condition");
        // The popup is the latest one recorded by the application shadow, so it must be the one
        // opened by the click just above.
        PopupWindow popup = shadowApp().getLatestPopupWindow();
        ListView choices = view(popup.getContentView(), "list");
        tapRow(choices, position);
    }

    @Test
    public void topUpAsksForRealNameThenRefusesAMinor() {
        loginAsNewPlayer();
        WalletFragment wallet = entry(openMenu(), "xt_ll_wallet_over", WalletFragment.class);
        tap(wallet, "xt_tv_pay");
        MsgAlertDialog ask = await(MsgAlertDialog.class);
        // A player who is not real-named gets this alert before any age check, and confirming it
        // opens the real-name form.
        assertEquals("您还未进行实名认证，请先认证!", text(ask, "msg_alert_content"));
        click(ask, "msg_alert_confirm");

        RealNameAuthFragment form = await(RealNameAuthFragment.class);
        type(form, "realname_auth_edit_name", "张小明");
        // The later alert shows that the app treats this ID number as a minor's.
        type(form, "realname_auth_edit_idcard", "110101201501011233");
        tap(form, "realname_auth_submit");
        awaitToast("认证成功");
        back(form, "realname_auth_toolbar");
        waitFor("stored", () -> AccountManager.with().isRealNameAuth());

        tap(wallet, "xt_tv_pay");
        // The second alert must be a different dialog from the first one, otherwise the earlier
        // ask could satisfy the wait.
        waitFor("age alert", () -> shown(MsgAlertDialog.class) != null && shown(MsgAlertDialog.class) != ask);
        assertEquals("您未满18周岁，根据有关法规您不可进行充值!", text(shown(MsgAlertDialog.class), "msg_alert_content"));
        assertNull(shown(WalletRechargeFragment.class));
    }
}
