/*
 * Checks two menu screens against data on the platform: the claimed gift codes, and the coupon and
 * voucher lists. Tests claim codes directly or use the seeded player's vouchers, open the screen
 * from the account tab with MenuHarness.entry, then wait for lists and counts to load and read
 * shown rows by view id. Pager pages are found with MenuHarness.page by the type argument each
 * page was given.
 */
package com.ixtalor.sdk.menu;

import android.view.View;
import android.widget.ListView;

import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.ui.gift.GiftCenterFragment;
import com.ixtalor.sdk.ui.gift.MyGiftBeUsedFragment;
import com.ixtalor.sdk.ui.ticket.CouponTypeListFragment;
import com.ixtalor.sdk.ui.ticket.TicketListFragment;
import com.ixtalor.sdk.ui.ticket.VoucherListFragment;
import com.ixtalor.sdk.ui.ticket.VoucherTypeListFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** My gift codes, and my coupons and vouchers. */
public class GiftAndTicketTest extends MenuHarness {

    @Test
    public void claimedGiftCodesAreCountedListedAndCopied() throws Exception {
        loginAsSeededPlayer();
        String token = AccountManager.with().getToken();
        // Two gifts are claimed directly with the player's token; only the first key is kept, to
        // compare with the code shown in the first row and copied to the clipboard.
        String key = post(HostConstants.getGiftCode, "token", token, "gift_id", "1").getJSONObject("data").getString("key");
        post(HostConstants.getGiftCode, "token", token, "gift_id", "2");

        GiftCenterFragment center = entry(openMenu(), "xt_ll_gift_over", GiftCenterFragment.class);
        // The used count shows (2) for the two claims while the expired count stays empty.
        waitFor("counts", () -> "(2)".equals(text(center, "gift_center_used_count")));
        assertEquals("", text(center, "gift_center_expired_count"));
        MyGiftBeUsedFragment usable = await(MyGiftBeUsedFragment.class);
        ListView list = view(usable, "xt_my_gift_list");
        waitFor("two gifts", () -> list.getAdapter().getCount() == 2);
        assertEquals("新手礼包", text(row(list, 0), "xt_tv_gift_name"));
        assertEquals(key, text(row(list, 0), "xt_tv_activation_code"));
        view(row(list, 0), "xt_tv_copy").performClick();
        assertEquals("成功复制礼包码", toast());
        assertEquals(key, clipboard());

        // Pulling up past the two rows asks for the next page; the end-of-list toast follows and
        // the count stays 2.
        pullUp(view(usable, "xt_my_gift_spring"));
        awaitToast("没有更多了~");
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void ticketsShowNoCouponsAndTheVouchersByState() {
        loginAsSeededPlayer();
        TicketListFragment tickets = entry(openMenu(), "xt_ll_ticket_over", TicketListFragment.class);
        CouponTypeListFragment coupons = page(CouponTypeListFragment.class, "coupon_type", "UNUSED");
        waitFor("no coupons", () -> view(coupons, "xt_layout_no_data_root").getVisibility() == View.VISIBLE);
        assertEquals("暂无可用优惠券", text(coupons, "xt_tv_no_data"));

        click(tickets, "ticket_list_voucher");
        VoucherListFragment vouchers = await(VoucherListFragment.class);
        waitFor("unused count", () -> "(1)".equals(text(vouchers, "voucher_list_unused_count")));
        View unused = voucher(page(VoucherTypeListFragment.class, "voucher_type", "UNUSED"));
        assertEquals("10", text(unused, "voucher_amount"));
        assertEquals("余额：10.00元", text(unused, "voucher_balance"));
        assertEquals("有效期至：2099-12-31 23:59:59", text(unused, "xt_tv_voucher_validity_period"));
        click(vouchers, "voucher_list_expired");
        View expired = voucher(page(VoucherTypeListFragment.class, "voucher_type", "EXPIRED"));
        assertEquals("有效期至：2023-12-31 23:59:59", text(expired, "xt_tv_voucher_validity_period"));
    }

    /**
     * Waits until the page's list holds exactly one voucher and returns that shown row.
     */
    private View voucher(VoucherTypeListFragment page) {
        ListView list = view(page, "xt_voucher_list");
        waitFor("one voucher", () -> list.getAdapter().getCount() == 1);
        return row(list, 0);
    }
}
