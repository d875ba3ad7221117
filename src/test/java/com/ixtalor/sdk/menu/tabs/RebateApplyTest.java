/*
 * Drives the rebate application form opened from the first row of the game tab's activity list,
 * tapping it as a player would. openRebate goes from menu tab 1 through the active sub-tab to that
 * row's apply button. The pick helpers fill the account and the date through their wheel dialogs,
 * and the account must come first, since tapping the date earlier only raises a toast. The first
 * test fills every field after a paid order exists and expects the completion dialog to close the
 * game screen. The second submits after each field to pin down the order of the form's checks.
 */
package com.ixtalor.sdk.menu.tabs;

import android.widget.ListView;

import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.ui.common.AccountSelectorDialog;
import com.ixtalor.sdk.ui.common.TimeSelectorDialog;
import com.ixtalor.sdk.ui.game.GameActivityListFragment;
import com.ixtalor.sdk.ui.game.GameDiscountFragment;
import com.ixtalor.sdk.ui.rebate.RebateApplyCompletedDialog;
import com.ixtalor.sdk.ui.rebate.RebateApplyFragment;

import org.junit.Test;

import java.time.LocalDate;

import static org.junit.Assert.assertEquals;

/** The rebate application from an activity row. */
public class RebateApplyTest extends TabsHarness {

    /**
     * Kept so the first test can check afterwards that the game screen's container is hidden.
     */
    private GameDiscountFragment game;

    private RebateApplyFragment openRebate() {
        game = openTab(1, GameDiscountFragment.class);
        click(game, "game_active_tab");
        ListView list = view(await(GameActivityListFragment.class), "xt_movable_list_view");
        // rows compares with ==, so the list must hold exactly three rows before row 0 is bound.
        rows(list, 3);
        tap(view(row(list, 0), "xt_rebate_apply"));
        return await(RebateApplyFragment.class);
    }

    private void pickAccount(RebateApplyFragment rebate) {
        tap(rebate, "rebate_apply_game_account_selector");
        click(await(AccountSelectorDialog.class), "game_account_wheel_confirm");
        // Both conditions are needed: the selector shows a name and the wheel dialog is gone, so
        // the next tap does not land while the dialog is still closing.
        waitFor("account", () -> !text(rebate, "rebate_apply_game_account_selector").isEmpty()
                && shown(AccountSelectorDialog.class) == null);
    }

    private void pickToday(RebateApplyFragment rebate) {
        tap(rebate, "rebate_apply_recharge_start_time");
        click(await(TimeSelectorDialog.class), "time_wheel_confirm");
        // Confirming the wheel without turning it picks today, shown in LocalDate's yyyy-MM-dd
        // form.
        assertEquals(LocalDate.now().toString(), text(rebate, "rebate_apply_recharge_start_time"));
    }

    private String submit(RebateApplyFragment rebate) {
        tap(rebate, "rebate_apply_submit");
        return toast();
    }

    /** An order of the current small account, made at the stand-in and marked paid there. */
    private void paidOrder(String amount) throws Exception {
        // Posts straight to the server's spend-order endpoint with the current account's token and
        // uid, so no screen is involved.
        post("/order/createSpendOrderNews", "token", AccountManager.with().getToken(), "uid", AccountManager.with().getUid(),
                "orderamount", amount, "goods_name", "元宝");
        // SO1 matches only if this is the first order created in the test.
        server.markOrderPaid("SO1");
    }

    @Test
    public void appliesWithTheAmountPaidSinceTheStartDate() throws Exception {
        RebateApplyFragment rebate = openRebate();
        // The order is created before the date is picked, so the amount the form fetches for that
        // date already includes 68.00.
        paidOrder("68.00");
        pickAccount(rebate);
        // Confirming the wheel without turning it selects the secondary account, shown by its
        // nickname.
        assertEquals(AccountManager.with().getSecondaryAccountNickname(), text(rebate, "rebate_apply_game_account_selector"));
        pickToday(rebate);
        // The amount field is filled by the form itself, not typed, so the test waits for the
        // fetched value.
        waitFor("amount", () -> text(rebate, "rebate_apply_recharge_amount_edit").equals("68.00"));
        type(rebate, "rebate_apply_game_service_edit", "1服");
        type(rebate, "rebate_apply_game_role_name_edit", "青云子");
        type(rebate, "rebate_apply_game_role_id_edit", "R1001");
        type(rebate, "rebate_apply_props_edit", "元宝");
        // The counter reads typed length over limit: two characters of 200.
        assertEquals("2/200", text(rebate, "rebate_apply_props_edit_count"));
        tap(rebate, "rebate_apply_submit");
        tap(await(RebateApplyCompletedDialog.class), "rebate_apply_ok");
        waitFor("closed", () -> !visible(game, "game_discount_container")
                && shown(RebateApplyCompletedDialog.class) == null);
    }

    /** A date before an account; then the form's checks in their order, and a zero amount. */
    @Test
    public void checksTheFormInOrder() {
        RebateApplyFragment rebate = openRebate();
        tap(rebate, "rebate_apply_recharge_start_time");
        // Tapping the date before an account is picked only toasts and opens no wheel.
        assertEquals("请先选择小号!", toast());
        assertEquals("请选择充值小号", submit(rebate));
        pickAccount(rebate);
        assertEquals("请正确填写充值所在区服", submit(rebate));
        type(rebate, "rebate_apply_game_service_edit", "   ");
        // Three spaces are rejected like an empty field.
        assertEquals("请正确填写充值所在区服", submit(rebate));
        // A space inside the text is accepted.
        type(rebate, "rebate_apply_game_service_edit", "1 服");
        assertEquals("请输入游戏内角色名称", submit(rebate));
        type(rebate, "rebate_apply_game_role_name_edit", "青云子");
        assertEquals("请输入游戏内角色专属ID", submit(rebate));
        type(rebate, "rebate_apply_game_role_id_edit", "R1001");
        assertEquals("请选择起始时间", submit(rebate));
        pickToday(rebate);
        // With no paid order the fetched amount is 0.00, and that check runs last.
        waitFor("amount", () -> text(rebate, "rebate_apply_recharge_amount_edit").equals("0.00"));
        assertEquals("充值金额不能为0", submit(rebate));
    }
}
