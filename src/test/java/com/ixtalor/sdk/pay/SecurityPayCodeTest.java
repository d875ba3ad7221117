package com.ixtalor.sdk.pay;

import com.ixtalor.sdk.ui.payment.ScanQRCodePayDialog;
import com.ixtalor.sdk.ui.payment.SecurityPayCodeDialog;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Job 24: balance or voucher money asks for the security pay code, unless the player waived it. */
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
}
