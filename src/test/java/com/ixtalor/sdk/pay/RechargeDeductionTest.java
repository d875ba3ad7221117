/*
 * Seeds discounts, coupons and pay options on the server, opens an order of 100 or 6, and reads
 * each deduction the order screen shows. The first test also taps rows off and checks the
 * recomputed amounts. Row state is read from the first bound row of each list through its
 * check-mark drawable.
 */
package com.ixtalor.sdk.pay;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixtalor.core.util.ResHelper;
import com.ixtalor.sdk.data.db.AccountManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Vouchers, coupons, the discount and the balance add up to the amount due. */
public class RechargeDeductionTest extends PayHarness {

    @Test
    public void deductionsAddUpAndFollowTheTaps() throws Exception {
        // A value of "8" shows as 8.0折 and charges 80% of what is left after voucher and coupon.
        server.setSeed("app_discount", new JSONObject().put("pay_extend_id", 0).put("value", "8"));
        loginAsSeededPlayer();
        claimCoupon(2); // 满30减5, claimed earlier in the 游戏 tab
        // 100 − voucher 10 − coupon 5 = 85; 8折 saves 17; the balance covers 50 of the last 68.
        openOrder(100, "￥18.0");
        assertEquals("共1张可用", text(buy, "xt_tv_voucher_num"));
        assertEquals("共1张可用", text(buy, "xt_tv_coupon_num"));
        assertEquals("折扣(8.0折)", text(buy, "xt_tv_discount"));
        assertEquals("-￥17.0", text(buy, "xt_tv_discount_price"));
        assertEquals("-￥50.0", text(buy, "xt_tv_over_pay_price"));

        // Tapping the balance row turns the balance off: 85 × 0.8 = 68 is then due.
        view(buy, "xt_layout_over_pay").performClick(); // no balance: 68 due
        assertEquals("￥68.0", text(buy, "xt_tv_pay_amount"));
        tapRow("xt_list_view_voucher"); // no voucher: (100 − 5) × 0.8
        assertEquals("-￥19.0", text(buy, "xt_tv_discount_price"));
        assertEquals("￥76.0", text(buy, "xt_tv_pay_amount"));
        assertFalse(checked("xt_list_view_voucher"));
    }

    @Test
    public void couponCoveringThePriceDeselectsTheVoucher() throws Exception {
        // A coupon whose amount and minimum fee are both 6 covers the whole price of 6.
        server.setSeed("coupons", new JSONArray().put(new JSONObject().put("id", 9).put("name", "6元券")
                .put("amount", "6.00").put("money", "6.00").put("startfee", "6.00").put("endtime", "2099-12-31 23:59:59")));
        loginAsSeededPlayer();
        claimCoupon(9);
        openOrder(6, "￥0.0");
        // The coupon is checked only after the screen has settled, so the test waits for it.
        waitFor("the coupon", () -> checked("xt_list_view_coupon"));
        assertFalse(checked("xt_list_view_voucher"));
        assertEquals("-￥0.0", text(buy, "xt_tv_over_pay_price"));
        assertEquals("￥0.0", text(buy, "xt_tv_pay_amount"));
    }

    @Test
    public void withVouchersOffTheDiscountAndBalanceStillApply() throws Exception {
        JSONArray extend = new JSONArray();
        for (String code : new String[]{"moneypay", "balancepay", "couponpay", "discountpay"}) {
            // pay_status is true for each code except balancepay.
            extend.put(new JSONObject().put("pay_code", code).put("pay_status", !code.equals("balancepay")));
        }
        server.setSeed("payListExtend", extend);
        server.setSeed("app_discount", new JSONObject().put("pay_extend_id", 0).put("value", "8"));
        // 100 × 0.8 = 80 due; the balance covers 50 of it.
        openOrder(100, "￥30.0");
        // With this pay list the voucher row is hidden, and the discount is 100 × 0.2 = 20.
        assertFalse(visible(buy, "xt_layout_voucher_pay"));
        assertEquals("-￥20.0", text(buy, "xt_tv_discount_price"));
    }

    private void tapRow(String list) {
        ListView listView = view(buy, list);
        // Taps the first row, with position and id both 0.
        listView.performItemClick(row(listView), 0, 0);
    }

    /** Whether the first row of the list shows the checked mark. */
    private boolean checked(String list) {
        ImageView tag = row(view(buy, list)).findViewById(ResHelper.getId(buy, "xt_iv_check_tag"));
        // The shadow records which resource the drawable came from, so a checked row is one whose
        // tag was built from the check drawable.
        return shadowOf(tag.getDrawable()).getCreatedFromResId() == ResHelper.getDrawable(buy, "xt_wallet_pay_type_check");
    }

    private static View row(ListView listView) {
        return listView.getAdapter().getView(0, null, listView);
    }

    /** The player claims a coupon in the menu's 游戏 tab, as the server sees it. */
    private void claimCoupon(int id) throws Exception {
        // The server answers code 1 when the claim is accepted.
        assertEquals(1, post("/appcoupon/getCoupon", "token", AccountManager.with().getToken(), "coupon_id", String.valueOf(id))
                .getInt("code"));
    }
}
