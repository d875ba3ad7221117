package com.ixtalor.sdk.pay;

import android.widget.ImageButton;
import android.widget.Toolbar;

import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.ui.account.AccountFragment;
import com.ixtalor.sdk.ui.account.RealNameAuthFragment;
import com.ixtalor.sdk.ui.agreement.PermissionsPromptDialog;
import com.ixtalor.sdk.ui.auth.AuthSwitcherDialog;
import com.ixtalor.sdk.ui.auth.QuickLoginFragment;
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
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 24: balance or voucher money asks for the security pay code, unless the player waived it;
 * without a bound mobile the player is sent to the menu instead.
 */
public class SecurityPayCodeTest extends PayHarness {

    @Test
    public void onlyTheRightSixDigitCodeGoesOnToPay() {
        openOrder(6, "￥0.0"); // the voucher covers it
        payWithCode("12345");
        assertEquals("请输入6位纯数字的支付密码", toast());
        SecurityPayCodeDialog dialog = await(buy, SecurityPayCodeDialog.class);
        pause();
        type(dialog, "xt_custom_pwd_input", "654321");
        click(dialog, "xt_tv_submit");
        waitFor("the refusal", () -> "支付密码错误".equals(toast()));
        assertNull(find(buy.getFragmentManager(), ScanQRCodePayDialog.class));

        pause();
        type(dialog, "xt_custom_pwd_input", "123456");
        click(dialog, "xt_tv_submit");
        await(buy, ScanQRCodePayDialog.class);
        assertNull(find(buy.getFragmentManager(), SecurityPayCodeDialog.class));
    }

    @Test
    public void passwordFreeSkipsTheCodeNextTime() {
        openOrder(6, "￥0.0");
        view(buy, "xt_tv_pay").performClick();
        SecurityPayCodeDialog dialog = await(buy, SecurityPayCodeDialog.class);
        click(dialog, "xt_tv_no_secret"); // 免密
        type(dialog, "xt_custom_pwd_input", "123456");
        click(dialog, "xt_tv_submit");
        click(await(buy, ScanQRCodePayDialog.class), "scan_qr_code_close");
        assertEquals("支付失败", completedDialog());

        openOrder(6, "￥0.0");
        view(buy, "xt_tv_pay").performClick();
        await(buy, ScanQRCodePayDialog.class);
        assertNull(find(buy.getFragmentManager(), SecurityPayCodeDialog.class));
    }

    @Test
    public void withoutABoundMobileTheBalanceSendsThePlayerToTheMenu() {
        // A new player from the quick-register tab: no mobile, no security code, no money.
        Heard heard = register();
        XTApiManager.with().login(heard);
        PermissionsPromptDialog prompt = await(PermissionsPromptDialog.class);
        grantPromptPermissions();
        click(prompt, "xt_permissions_prompt_confirm");
        click(await(AuthSwitcherDialog.class), "xt_quick_register");
        QuickLoginFragment quick = await(QuickLoginFragment.class);
        waitFor("a name", () -> !text(quick, "xt_edit_account").isEmpty());
        type(quick, "xt_edit_password", "abc12345");
        click(quick, "xt_tv_register");
        waitFor("login", () -> heard.has("authSuccess"));

        // The wallet's top-up asks for the real name first, then 200 is paid through the pay page.
        installApp("com.tencent.mm");
        XTApiManager.with().showMenu(true);
        click(await(AccountFragment.class), "xt_ll_wallet_over");
        WalletFragment wallet = await(WalletFragment.class);
        click(wallet, "xt_tv_pay");
        click(await(MsgAlertDialog.class), "msg_alert_confirm");
        RealNameAuthFragment form = await(RealNameAuthFragment.class);
        type(form, "realname_auth_edit_name", "李四");
        type(form, "realname_auth_edit_idcard", "110101199003075672");
        click(form, "realname_auth_submit");
        waitFor("the verification", () -> "认证成功".equals(toast()));
        Toolbar bar = view(form, "realname_auth_toolbar");
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick(); // back
        }
        pause();
        click(wallet, "xt_tv_pay");
        WalletRechargeFragment topUp = await(WalletRechargeFragment.class);
        click(topUp, "xt_text_pay_200");
        click(topUp, "xt_tv_pay");
        waitFor("the pay page", () -> shadowOf(activity).peekNextStartedActivity() != null);
        WebPayActivity page = startedActivity(activity, WebPayActivity.class);
        server.markRechargePaid("RC1");
        pageBridge(page).payRes("{\"code\":1,\"msg\":\"支付成功\"}");
        pageBridge(page).payResConfirm();
        waitFor("the top-up", () -> "充值成功".equals(toast()));

        MenuFragment menu = shown(MenuFragment.class);
        openOrder(6, "￥0.0"); // the balance covers it
        view(buy, "xt_tv_pay").performClick();
        MsgAlertDialog ask = await(buy, MsgAlertDialog.class);
        assertEquals("还未绑定手机号，现在去绑定?", text(ask, "msg_alert_content"));
        click(ask, "msg_alert_confirm");
        waitFor("a new menu", () -> shown(MenuFragment.class) != null && shown(MenuFragment.class) != menu);
        await(AccountFragment.class);
        assertTrue(buy.isFinishing());
    }
}
