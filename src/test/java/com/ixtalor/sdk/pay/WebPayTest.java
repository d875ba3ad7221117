package com.ixtalor.sdk.pay;

import com.ixtalor.sdk.ui.common.MsgAlertDialog;
import com.ixtalor.sdk.ui.payment.PayMethodSelectorDialog;
import com.ixtalor.sdk.ui.payment.WebPayActivity;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** With the pay app installed the order is paid on the web pay page, which reports back. */
public class WebPayTest extends PayHarness {

    @Test
    public void leavingThePageReportsFailure() {
        WebPayActivity page = openPayPage();
        // The page is built for the order, SO1.
        assertTrue(pageHtml(page).startsWith("<html><p>订单 SO1</p>"));
        back(page);
        MsgAlertDialog confirm = await(page, MsgAlertDialog.class);
        assertEquals("确认放弃支付？", text(confirm, "msg_alert_content"));
        click(confirm, "msg_alert_confirm");
        waitFor("the game's callback", () -> !paid.isEmpty());
        // Giving up reports 0 and finishes both the page and the order screen.
        assertEquals(List.of(0), paid);
        assertTrue(page.isFinishing());
        assertTrue(buy.isFinishing());
    }

    @Test
    public void thePageReportsItsResult() {
        WebPayActivity page = openPayPage();
        // A code of 0 from the page is a failure.
        pageBridge(page).payRes("{\"code\":0,\"msg\":\"支付失败\"}");
        back(page); // after a result, back reports it at once
        waitFor("the game's callback", () -> !paid.isEmpty());
        // Once the page has a result, back skips the give-up confirmation.
        assertNull(find(page.getFragmentManager(), MsgAlertDialog.class));

        page = openPayPage();
        // The second order is SO2. Marking it paid lets the server confirm the page's report, so
        // the game gets 1.
        server.markOrderPaid("SO2");
        pageReportsPaid(page);
        waitFor("the game's callback", () -> paid.size() == 2);
        assertEquals(List.of(0, 1), paid);
    }

    /** 40 of 100 is due after voucher and balance; WeChat, preselected and installed, pays on a page. */
    private WebPayActivity openPayPage() {
        installApp("com.tencent.mm");
        openOrder(100, "￥40.0");
        payWithCode("123456");
        // WeChat is preselected, so confirming takes the 40 due to the web page.
        click(await(buy, PayMethodSelectorDialog.class), "pay_method_confirm");
        return awaitPayPage(buy);
    }
}
