/*
 * Drives one order from creation through the menu's order list, its detail screen and a two-step
 * cancel, and checks each screen against what the server reports. The order is posted straight to
 * the server and then read back from the first row of the list adapter. serverStatus asks the
 * order detail endpoint for the order's status, so the test can tell a dismissed confirmation
 * (status stays 0) from a confirmed one (status 4) without relying on the UI. Order matters here:
 * the detail opens from the same list whose first row's status is checked after the cancel reloads
 * the list.
 */
package com.ixtalor.sdk.menu;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.ixtalor.core.util.PreferencesHelper;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.ui.order.OrderDetailFragment;
import com.ixtalor.sdk.ui.order.OrderListFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;

/** The player's orders, one order's detail, and its cancel after a confirmation. */
public class OrderTest extends MenuHarness {

    /**
     * Reads data.orderInfo.status for the given order number with the logged-in token, so it only
     * works after loginAsSeededPlayer; a missing key makes the JSON getters throw and fails the
     * test.
     */
    private int serverStatus(String number) throws Exception {
        return post(HostConstants.getSpendOrderDetail, "token", AccountManager.with().getToken(), "ordernumber", number)
                .getJSONObject("data").getJSONObject("orderInfo").getInt("status");
    }

    @Test
    public void orderIsListedCopiedShownAndCancelledAfterConfirmation() throws Exception {
        loginAsSeededPlayer();
        // The order a game purchase makes, posted as the purchase screen posts it.
        post(HostConstants.createSpendOrderNews, "token", AccountManager.with().getToken(), "uid", AccountManager.with().getUid(),
                "cpnumber", "CP1", "goods_name", "元宝礼包", "goods_desc", "60元宝", "orderamount", "6.0");

        OrderListFragment orders = entry(openMenu(), "xt_ll_order_over", OrderListFragment.class);
        ListView list = view(orders, "xt_recharge_list_view");
        // The adapter fills after a network load, so the count is polled rather than read once; a
        // count of exactly one also shows the player had no earlier order.
        waitFor("one order", () -> list.getAdapter().getCount() == 1);
        View row = row(list, 0);
        assertEquals("订单号：SO1", text(row, "xt_tv_spend_order_id"));
        assertEquals("购买游戏内元宝礼包商品", text(row, "xt_tv_spend_order_comm_name"));
        assertEquals("待支付", text(row, "xt_tv_spend_order_status"));
        // The posted orderamount of 6.0 comes back as a spend, hence the leading minus.
        assertEquals("-6.0", text(row, "xt_tv_spend_order_amount"));
        view(row, "xt_tv_spend_order_id").performClick();
        assertEquals("复制成功", toast());
        assertEquals("SO1", clipboard());

        // The copy hint, once closed, stays closed for the day.
        click(orders, "xt_iv_close_cop_hint");
        assertEquals(View.GONE, view(orders, "xt_rl_cop_hint").getVisibility());
        // Closing the hint stores today's date as yyyy-MM-dd under order_copy_hint, and that
        // stored date is what keeps the hint hidden for the rest of the day.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
                PreferencesHelper.getDefault().getString("order_copy_hint", ""));

        tapRow(list, 0);
        OrderDetailFragment detail = await(OrderDetailFragment.class);
        waitFor("detail", () -> "SO1".equals(text(detail, "xt_tv_order_number")));
        assertEquals("待支付", text(detail, "xt_tv_order_info_states"));
        assertEquals("-6.0", text(detail, "xt_tv_order_amount"));
        assertEquals("购买游戏内元宝礼包商品", text(detail, "xt_tv_order_name"));

        // A cancel asks first; backing out of the question leaves the order as it was.
        click(detail, "xt_tv_order_info_cancel");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's cancel button sends nothing, so after settle the server still reports
        // status 0 for SO1.
        view(confirm.getWindow().getDecorView(), "xt_alert_dialog_tv_confirm_cancel").performClick();
        settle();
        assertEquals(0, serverStatus("SO1"));

        click(detail, "xt_tv_order_info_cancel");
        confirm = ShadowAlertDialog.getLatestAlertDialog();
        view(confirm.getWindow().getDecorView(), "xt_alert_dialog_tv_confirm_submit").performClick();
        awaitToast("订单取消成功");
        // Only the submit button changes the server record, moving SO1 from status 0 to 4.
        assertEquals(4, serverStatus("SO1"));
        waitFor("detail closed", () -> !detail.getView().isShown());
        // The first row reads 交易关闭 only once the list has reloaded after the detail closes, so it
        // is polled.
        waitFor("list reloaded", () -> "交易关闭".equals(text(row(list, 0), "xt_tv_spend_order_status")));
    }
}
