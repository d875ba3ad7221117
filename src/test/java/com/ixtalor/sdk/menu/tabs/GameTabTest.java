/*
 * Drives the game tab (tab 1) and its four pages: discounts, gifts, activities and trades. Each
 * test opens the tab, switches page by clicking a tab header, and waits for the page fragment and
 * its rows before acting. Some checks reach outside the SDK: claimed gift codes are compared with
 * the server's gift list through giftCode, and app-opening rows are checked by the VIEW intent
 * that confirmAndOpened returns, with an xt3011 scheme and page parameters. Going back is checked
 * by game_discount_container hiding, except when leaving the rebate form, where the activity
 * detail stays.
 */
package com.ixtalor.sdk.menu.tabs;

import android.webkit.WebView;
import android.widget.ListView;

import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.GameGiftList;
import com.ixtalor.sdk.ui.game.GameActivityDetailFragment;
import com.ixtalor.sdk.ui.game.GameActivityListFragment;
import com.ixtalor.sdk.ui.game.GameDiscountFragment;
import com.ixtalor.sdk.ui.game.GameDiscountListFragment;
import com.ixtalor.sdk.ui.game.GameGiftDetailFragment;
import com.ixtalor.sdk.ui.game.GameGiftListFragment;
import com.ixtalor.sdk.ui.game.GameGiftReceiveDialog;
import com.ixtalor.sdk.ui.game.GameTradeListFragment;
import com.ixtalor.sdk.ui.rebate.RebateApplyFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The game tab's discount, gift, activity and trade pages. */
public class GameTabTest extends TabsHarness {

    /** The tab counts and dots, a coupon claimed, a row and the server-offered 打开APP opening the app. */
    @Test
    public void claimsCouponAndShowsTabCounts() {
        // This seed makes the server offer the 打开APP button that the discount page shows further
        // down.
        server.setSeed("is_app_show", true);
        GameDiscountFragment game = openTab(1, GameDiscountFragment.class);
        // The counts arrive from the server after the tab opens, so they are polled; the discount
        // dot and the menu's tab-1 dot are both expected to be lit.
        waitFor("counts", () -> text(game, "game_gift_tab_count").equals("(3)"));
        assertEquals("(2)", text(game, "game_trade_tab_count"));
        assertTrue(visible(game, "game_discount_tab_point"));
        assertTrue(menuDot(1));

        GameDiscountListFragment discounts = await(GameDiscountListFragment.class);
        ListView list = view(discounts, "xt_discount_list_view");
        rows(list, 2);
        assertEquals("立即领取", text(row(list, 0), "xt_tv_status"));
        view(row(list, 0), "xt_tv_status").performClick();
        awaitToast("领取优惠券成功");
        // The row's button text changes in place after the claim toast, without reloading the
        // page.
        assertEquals("已领取", text(row(list, 0), "xt_tv_status"));

        tapRow(list, 1);
        // Tapping a discount row asks for confirmation and then opens the app's game details page;
        // the 打开APP button leads to the same URI.
        assertEquals("android.intent.action.VIEW xt3011://gameapp?page=gamedetails", confirmAndOpened());
        assertTrue(visible(discounts, "xt_tv_open_app"));
        click(discounts, "xt_tv_open_app");
        assertEquals("android.intent.action.VIEW xt3011://gameapp?page=gamedetails", confirmAndOpened());
    }

    /** With the session gone, a pull to refresh asks to log in and keeps the list. */
    @Test
    public void refreshWithoutLoginAsksToLogIn() {
        openTab(1, GameDiscountFragment.class);
        GameDiscountListFragment discounts = await(GameDiscountListFragment.class);
        ListView list = view(discounts, "xt_discount_list_view");
        rows(list, 2);
        // Clearing the account ends the session, and isAuthToken is polled until it reports false
        // before the refresh runs.
        AccountManager.with().clearAccount();
        waitFor("logged out", () -> !AccountManager.with().isAuthToken());
        discounts.onRefresh();
        // The refresh stops at the login check with a toast and leaves the two rows as they were.
        assertEquals("请先登录", toast());
        assertEquals(2, list.getAdapter().getCount());
    }

    /** A gift claimed on its row and on its detail page, its code copied; claimed rows offer 复制. */
    @Test
    public void claimsGiftsAndCopiesCodes() throws Exception {
        GameDiscountFragment game = openTab(1, GameDiscountFragment.class);
        click(game, "game_gift_tab");
        GameGiftListFragment gifts = await(GameGiftListFragment.class);
        ListView list = view(gifts, "xt_gift_list_view");
        rows(list, 3);
        // An unclaimed row shows the receive button; after the claim that button hides and the
        // copy button takes its place.
        assertTrue(visible(row(list, 0), "xt_gift_receive"));
        view(row(list, 0), "xt_gift_receive").performClick();
        GameGiftReceiveDialog dialog = await(GameGiftReceiveDialog.class);
        // The expected code is read from the server's first gift page at the same position as the
        // claimed row.
        String code = giftCode(0);
        assertEquals(code, text(dialog, "game_gift_receive_code"));
        click(dialog, "game_gift_receive");
        assertEquals("成功复制礼包码", toast());
        assertEquals(code, clipboard());
        waitFor("dialog closed", () -> shown(GameGiftReceiveDialog.class) == null);
        assertFalse(visible(row(list, 0), "xt_gift_receive"));
        assertTrue(visible(row(list, 0), "xt_gift_copy"));

        tapRow(list, 1);
        GameGiftDetailFragment detail = await(GameGiftDetailFragment.class);
        assertEquals("每日礼包", text(detail, "xt_gift_name"));
        click(detail, "xt_gift_receive");
        GameGiftReceiveDialog detailDialog = await(GameGiftReceiveDialog.class);
        String detailCode = giftCode(1);
        assertEquals(detailCode, text(detailDialog, "game_gift_receive_code"));
        click(detailDialog, "game_gift_receive");
        assertEquals(detailCode, clipboard());
        assertTrue(visible(detail, "xt_gift_copy"));
        // Claiming on the detail page also updates row 1 of the list behind it.
        assertTrue(visible(row(list, 1), "xt_gift_copy"));
        back(detail, "game_gift_detail_toolbar");
        assertFalse(visible(game, "game_discount_container"));

        gifts.onRefresh();
        // After the refresh, row 0 carries the claimed code from the server and offers copy, while
        // row 2 was never claimed and still offers receive.
        waitFor("reloaded", () -> code.equals(((GameGiftList) list.getAdapter().getItem(0)).getKey()));
        assertTrue(visible(row(list, 0), "xt_gift_copy"));
        assertFalse(visible(row(list, 0), "xt_gift_receive"));
        view(row(list, 0), "xt_gift_copy").performClick();
        assertEquals(code, clipboard());
        assertTrue(visible(row(list, 2), "xt_gift_receive"));
    }

    /** The code the stand-in holds for the gift at this position of the list, as the gift list loads it. */
    private String giftCode(int position) throws Exception {
        // Reads data.list[position].key from page 1, so the position must fall within the first
        // page.
        return post(HostConstants.getGiftList, "token", AccountManager.with().getToken(), "page", "1")
                .getJSONObject("data").getJSONArray("list").getJSONObject(position).getString("key");
    }

    /** The activity list, a page opened, its rebate button; an automatic rebate ignores taps. */
    @Test
    public void opensActivitiesAndTheirRebateButtons() {
        GameDiscountFragment game = openTab(1, GameDiscountFragment.class);
        click(game, "game_active_tab");
        GameActivityListFragment activities = await(GameActivityListFragment.class);
        ListView list = view(activities, "xt_movable_list_view");
        rows(list, 3);
        // Three activities: row 0 asks for a rebate, row 1 has an automatic rebate, and row 2 has
        // no rebate button at all.
        assertEquals("申请返利", text(row(list, 0), "xt_rebate_apply_text"));
        assertEquals("自动返利", text(row(list, 1), "xt_rebate_apply_text"));
        assertFalse(visible(row(list, 2), "xt_rebate_apply"));
        tap(view(row(list, 1), "xt_rebate_apply"));
        // settle runs any pending navigation, so a null afterwards shows that the tap on the
        // automatic rebate opened nothing.
        settle();
        assertNull(shown(RebateApplyFragment.class));

        tapRow(list, 1);
        GameActivityDetailFragment detail = await(GameActivityDetailFragment.class);
        WebView page = view(detail, "game_activity_detail_web_view");
        // Row 1 loads /activity/2 from the server base URL, and row 0 below loads /activity/1.
        waitFor("page", () -> (server.baseUrl() + "/activity/2").equals(shadowOf(page).getLastLoadedUrl()));
        assertEquals("自动返利", text(detail, "rebate_apply"));
        tap(detail, "rebate_apply");
        settle();
        assertNull(shown(RebateApplyFragment.class));
        back(detail, "game_activity_detail_toolbar");
        assertFalse(visible(game, "game_discount_container"));

        tapRow(list, 0);
        detail = await(GameActivityDetailFragment.class);
        WebView firstPage = view(detail, "game_activity_detail_web_view");
        waitFor("page", () -> (server.baseUrl() + "/activity/1").equals(shadowOf(firstPage).getLastLoadedUrl()));
        tap(detail, "rebate_apply");
        RebateApplyFragment rebate = await(RebateApplyFragment.class);
        // The rebate form opens with its game name field already filled.
        assertEquals("仙途", text(rebate, "rebate_apply_game_name_edit"));
        back(rebate, "rebate_apply_toolbar");
        waitFor("rebate closed", () -> !rebate.isAdded());
        // Leaving the rebate form keeps the activity detail added and the container visible,
        // unlike leaving a detail page, which hides it.
        assertTrue(detail.isAdded());
        assertTrue(visible(game, "game_discount_container"));
    }

    /** A trade opens its page in the 3011 app; 去交易 (no order number) opens the app's trade home. */
    @Test
    public void tradesOpenTheApp() {
        GameDiscountFragment game = openTab(1, GameDiscountFragment.class);
        click(game, "game_trade_tab");
        GameTradeListFragment trades = await(GameTradeListFragment.class);
        ListView list = view(trades, "xt_transaction_list_view");
        rows(list, 2);
        tapRow(list, 1);
        // A trade row's URI carries that row's order_id and ordernumber, while 去交易 sends the app
        // to its home page with tabstate=2.
        assertEquals("android.intent.action.VIEW xt3011://gameapp?page=commoditydetails&order_id=2&ordernumber=TR2",
                confirmAndOpened());
        click(trades, "game_trade_open_app");
        assertEquals("android.intent.action.VIEW xt3011://gameapp?page=homepage&tabstate=2", confirmAndOpened());
    }
}
