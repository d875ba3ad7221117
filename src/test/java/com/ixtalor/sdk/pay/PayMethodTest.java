/*
 * Each test orders 100, so after the voucher and the balance 40 is still due, and after the
 * security code the method selector opens. The first test shows that an installed Alipay app turns
 * the same choice from a QR dialog into a web pay page. The second shows that the server's answer
 * to the pay request decides the game's callback value. The third refuses 确定 when no method is
 * offered. The paid list is never cleared, so callbacks from both orders within one test
 * accumulate in it.
 */
package com.ixtalor.sdk.pay;

import android.widget.ListView;
import android.widget.TextView;

import com.ixtalor.core.util.ResHelper;
import com.ixtalor.sdk.ui.payment.PayMethodSelectorDialog;
import com.ixtalor.sdk.ui.payment.ScanQRCodePayDialog;
import com.ixtalor.sdk.ui.payment.WebPayActivity;

import org.json.JSONArray;
import org.junit.Test;

import java.util.List;

import xtserver.XtServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** What is still due after balance and vouchers is paid by WeChat or Alipay. */
public class PayMethodTest extends PayHarness {

    @Test
    public void theChosenAppDecidesBetweenQrCodeAndPayPage() {
        openOrder(100, "￥40.0"); // voucher 10 and balance 50 leave 40
        assertEquals("￥40.0", text(buy, "xt_tv_pay_amount"));
        payWithCode("123456");
        choose("支付宝支付");
        ScanQRCodePayDialog qr = await(buy, ScanQRCodePayDialog.class);
        assertEquals("支付宝支付", text(qr, "scan_qr_code_pay_method_title"));
        click(qr, "scan_qr_code_close");
        // Closing the QR dialog unpaid ends in 支付失败, and the game hears 0.
        assertEquals("支付失败", completedDialog());
        assertEquals(List.of(0), paid);

        // With the package installed, the same choice opens WebPayActivity, and this second order
        // of the test is SO2.
        installApp("com.eg.android.AlipayGphone");
        openOrder(100, "￥40.0");
        payWithCode("123456");
        choose("支付宝支付");
        WebPayActivity page = awaitPayPage(buy);
        assertTrue(pageHtml(page).contains("订单 SO2"));
    }

    @Test
    public void thePayOrderAnswerDecidesTheResult() {
        openOrder(100, "￥40.0");
        payWithCode("123456");
        PayMethodSelectorDialog selector = await(buy, PayMethodSelectorDialog.class);
        server.markOrderPaid("SO1"); // nothing left to pay: no link comes back
        click(selector, "pay_method_confirm");
        waitFor("the game's callback", () -> !paid.isEmpty());
        // A paid order reports 1 at once, and no QR dialog is shown.
        assertEquals(List.of(1), paid);
        assertNull(find(buy.getFragmentManager(), ScanQRCodePayDialog.class));

        openOrder(100, "￥40.0");
        payWithCode("123456");
        selector = await(buy, PayMethodSelectorDialog.class);
        // The server stops while the selector is open, so only the pay request fails; the game
        // hears 0 after the earlier 1.
        XtServerStandIn.stop();
        click(selector, "pay_method_confirm");
        waitFor("the game's callback", () -> paid.size() == 2);
        assertEquals(List.of(1, 0), paid);
        assertEquals("网络异常", toast());
    }

    @Test
    public void confirmingWithoutAMethodIsRefused() {
        // An empty payList leaves the selector with no rows to pick.
        server.setSeed("payList", new JSONArray());
        openOrder(100, "￥40.0");
        payWithCode("123456");
        click(await(buy, PayMethodSelectorDialog.class), "pay_method_confirm");
        assertEquals("请选择一种支付方式!", toast());
        // A refused confirm reports nothing to the game.
        assertTrue(paid.isEmpty());
    }

    /** Taps the method's row in the selector, then 确定. */
    private void choose(String title) {
        PayMethodSelectorDialog selector = await(buy, PayMethodSelectorDialog.class);
        ListView list = view(selector, "pay_method_list");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is bound afresh through the adapter, and its title is found by the id that
            // ResHelper resolves.
            TextView row = list.getAdapter().getView(i, null, list).findViewById(ResHelper.getId(buy, "pay_method_title"));
            if (row.getText().toString().equals(title)) {
                // Selects by position i, passing i as the item id too, then confirms in the same
                // step.
                list.performItemClick(row, i, i);
                click(selector, "pay_method_confirm");
                return;
            }
        }
        // Reached only when no row's title matches.
        fail("no " + title);
    }
}
