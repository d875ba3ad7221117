/*
 * Pays a 6 order on a device without the WeChat app, which brings up a QR code dialog that polls
 * the server. One test marks the order paid after the first unpaid poll and waits for the success
 * dialog. Another runs the clock to the three-minute mark, where the code expires and the order
 * screen stays open. A third opens the dialog directly with an empty link.
 */
package com.ixtalor.sdk.pay;

import android.widget.ImageView;

import com.ixtalor.sdk.data.model.OrderPayUrl;
import com.ixtalor.sdk.ui.common.MsgAlertDialog;
import com.ixtalor.sdk.ui.payment.PayCompletedAlertDialog;
import com.ixtalor.sdk.ui.payment.ScanQRCodePayDialog;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Without the pay app the player scans a QR code, and the SDK polls for the result. */
public class QrCodePayTest extends PayHarness {

    @Test
    public void pollsUntilThePaymentShows() {
        ScanQRCodePayDialog qr = openQrCode();
        assertEquals("未检测到微信客户端，请扫码完成支付", text(qr, "scan_qr_code_tips"));
        assertNotNull(((ImageView) view(qr, "scan_qr_code")).getDrawable());

        later(3000); // the first poll finds the order unpaid and keeps the code up
        settle();
        assertTrue(qr.isAdded());
        server.markOrderPaid("SO1");
        // Each check moves the clock 1 s, so the wait ends at the first poll after the order is
        // marked paid.
        waitFor("a poll to see the payment", () -> {
            later(1000);
            return find(buy.getFragmentManager(), PayCompletedAlertDialog.class) != null;
        });
        assertEquals("支付成功", completedDialog());
        assertEquals(List.of(1), paid);
    }

    @Test
    public void codeExpiresAfterThreeMinutes() {
        ScanQRCodePayDialog qr = openQrCode();
        // The expiry is reached in two steps, 177 s then 3 s more, making 180 s; at 177 s the
        // dialog is still up.
        later(177_000);
        settle();
        assertTrue(qr.isAdded());
        later(3000);
        MsgAlertDialog notice = await(buy, MsgAlertDialog.class);
        assertEquals("二维码已失效，请重新支付！", text(notice, "msg_alert_content"));
        assertFalse(qr.isAdded());
        assertTrue(paid.isEmpty());
        // Expiry closes only the QR dialog: the order screen stays open and the game hears
        // nothing.
        assertFalse(buy.isFinishing());
    }

    @Test
    public void anEmptyLinkFailsWithoutACrash() {
        List<ScanQRCodePayDialog.Result> results = new ArrayList<>();
        // Shown on the test activity with a single wxpay link whose URL is empty.
        ScanQRCodePayDialog.show(activity, true, "SO1", List.of(OrderPayUrl.create("wxpay", "")))
                .setOnPayResultCallback(results::add);
        settle();
        // The callback gets exactly one FAILURE, and no completion dialog appears.
        assertEquals(List.of(ScanQRCodePayDialog.Result.FAILURE), results);
        assertNull(find(activity.getFragmentManager(), PayCompletedAlertDialog.class));
    }

    private ScanQRCodePayDialog openQrCode() {
        openOrder(6, "￥0.0");
        payWithCode("123456");
        return await(buy, ScanQRCodePayDialog.class);
    }
}
