/*
 * Collects a rebate application for one game activity passed in the fragment arguments, then
 * validates it and posts it. The user first picks a secondary account from a list loaded from the
 * server, then picks a recharge start date. Each of these choices calls
 * refreshGameAccountRechargeAmount, which fetches the recharged amount only once both are set and
 * stores it in gameRechargeAmount. submitRebateApply reads that shared state and the typed fields,
 * and it stops at the first missing value with a toast. A successful post opens
 * RebateApplyCompletedDialog, whose OK button leads to navigateBack and the host's back callback.
 */
package com.ixtalor.sdk.ui.rebate;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.DateHelper;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.core.widget.MaterialToolBar;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.GameActivityList;
import com.ixtalor.sdk.data.model.SecondaryAccount;
import com.ixtalor.sdk.ui.common.AccountSelectorDialog;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;
import com.ixtalor.sdk.ui.common.TimeSelectorDialog;

import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RebateApplyFragment extends BaseFragment {

    /**
     * Bundle key written by toBundle and read back in initData, so the two must stay equal for the
     * game to reach the form.
     */
    private static final String EXTRA_REBATE_APPLY = "rebate_apply";

    private Runnable onBackCallback;
    private TextView gameNameView;
    private TextView gameAccountView;
    private EditText gameServiceEditView;
    private EditText gameRoleNameEditView;
    private EditText gameRoleIdEditView;
    private TextView rechargeStartTimeView;
    private TextView rechargeAmountView;
    private EditText propsEditView;
    private TextView propsCountView;
    private EditText noteEditView;
    private TextView descriptionView;

    /**
     * Game activity taken from the arguments; its getGameId and getId feed the requests, and it
     * stays null when no arguments were set.
     */
    private GameActivityList gameBody;
    /**
     * Set only by the account selector callback with a non-null choice; while null, the date
     * picker and submission are refused.
     */
    private SecondaryAccount currentSelectedAccount;
    private LoadingDialogWrapper loadingDialog;
    /**
     * Null until the first amount lookup, and reset to 0 when a lookup starts or fails, so
     * submission is refused until a positive amount arrives.
     */
    private Number gameRechargeAmount;
    /**
     * Recharge start in seconds since the epoch; 0 means no date has been chosen yet.
     */
    private long gameStartRechargeDate = 0;

    /**
     * Wraps the activity in a Bundle under EXTRA_REBATE_APPLY, for use as this fragment's
     * arguments.
     */
    public static Bundle toBundle(GameActivityList gameBody){
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_REBATE_APPLY, gameBody);
        return bundle;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_rebate_apply";
    }

    /**
     * Joins the lines of the string-array resource with newlines and no trailing separator, so
     * ["a", "b", "c"] becomes "a\nb\nc"; an empty array yields an empty string.
     */
    public String getRebateApplyDescription(){
        String[] stringArray = ResHelper.getStringArray(getActivity(), "xt_rebate_apply_description");
        StringBuilder builder = new StringBuilder(stringArray.length);
        for (int index = 0; index < stringArray.length; index ++){
            String text = stringArray[index];
            builder.append(text);
            if (index != stringArray.length - 1){
                builder.append("\n");
            }
        }
        return builder.toString();
    }

    @Override
    protected void initData() {
        // Uses descriptionView and gameNameView, so initView must already have bound them.
        descriptionView.setText(getRebateApplyDescription());
        // Falling back to Bundle.EMPTY makes getParcelable return null instead of failing when no
        // arguments exist, and the game name then stays blank.
        Bundle arguments = getArguments() != null ? getArguments() : Bundle.EMPTY;
        gameBody = arguments.getParcelable(EXTRA_REBATE_APPLY);
        if (gameBody != null){
            gameNameView.setText(gameBody.getGameName());
        }
    }

    @Override
    protected void initView(View parent) {
        parent.setBackgroundColor(Color.WHITE);
        // Created once here and shared by the account-list request and the submit request.
        loadingDialog = LoadingDialogWrapper.create(getActivity());

        MaterialToolBar toolBar = findViewById(parent, "rebate_apply_toolbar");
        toolBar.setTitle("返利申请");
        toolBar.setTitleSize(16);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });

        gameNameView = findViewById(parent, "rebate_apply_game_name_edit");
        gameAccountView = findViewById(parent, "rebate_apply_game_account_selector");
        gameServiceEditView = findViewById(parent, "rebate_apply_game_service_edit");
        gameRoleNameEditView = findViewById(parent, "rebate_apply_game_role_name_edit");
        gameRoleIdEditView = findViewById(parent, "rebate_apply_game_role_id_edit");
        rechargeStartTimeView = findViewById(parent, "rebate_apply_recharge_start_time");
        rechargeAmountView = findViewById(parent, "rebate_apply_recharge_amount_edit");
        propsEditView = findViewById(parent, "rebate_apply_props_edit");
        propsCountView = findViewById(parent, "rebate_apply_props_edit_count");
        noteEditView = findViewById(parent, "rebate_apply_note_edit");
        descriptionView = findViewById(parent, "rebate_apply_description");

        ViewHelper.setSingleClick(gameAccountView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCurrentGameAccountList();
            }
        });
        ViewHelper.setSingleClick(rechargeStartTimeView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimeSelectorDialog();
            }
        });
        ViewHelper.setOnAfterTextChangedListener(propsEditView, new Callback.Callable<String>() {
            @Override
            public void call(String text) {
                // Shows the current character count against 200; for example, 17 characters gives
                // "17/200".
                propsCountView.setText(String.format("%s/200", text.length()));
            }
        });
        ViewHelper.setSingleClick(findViewById(parent, "rebate_apply_submit"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRebateApply();
            }
        });
    }

    /**
     * Needs a login token. It fetches the secondary accounts for this game and passes only the
     * list half of the parsed pair to the selector dialog, ignoring the Integer.
     */
    private void getCurrentGameAccountList(){
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)){
            ToastHelper.show("请先登录!");
            return;
        }
        int gameId = gameBody.getGameId();
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("game_id", String.valueOf(gameId));

        // onFinished is empty, so each handler below dismisses the loading dialog itself.
        loadingDialog.show();
        ClientRequest.with().post(HostConstants.getSubList, params, new Callback.PrepareCallback<String, ResultBody<Pair<List<SecondaryAccount>, Integer>>>() {
            @Override
            public ResultBody<Pair<List<SecondaryAccount>, Integer>> prepare(String result) throws Throwable {
                return SecondaryAccount.format(result);
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {
                ToastHelper.show("网络异常");
                loadingDialog.dismiss();
                LogHelper.e(e.getMessage());
            }

            @Override
            public void onError(Throwable e, boolean isOnCallback) {
                ToastHelper.show("网络异常");
                loadingDialog.dismiss();
                LogHelper.e(e.getMessage());
            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onSuccess(ResultBody<Pair<List<SecondaryAccount>, Integer>> result) {
                loadingDialog.dismiss();
                LogHelper.e(result.getMsg());
                // A non-success code shows the server message instead of opening the selector.
                if (result.getCode() == ResultBody.SUCCESS){
                    showGameAccountListDialog(result.getData().first);
                } else {
                    ToastHelper.show(result.getMsg());
                }
            }
        });
    }

    /**
     * Runs the lookup only when the account has a uid and a start date exists, so either selection
     * can trigger it in any order; picking the account first does nothing until a date is chosen.
     */
    private void refreshGameAccountRechargeAmount(){
        String accountUid = currentSelectedAccount != null ? currentSelectedAccount.getUid() : "";
        if (TextHelper.isNotEmpty(accountUid) && gameStartRechargeDate > 0){
            // Zeroing first keeps submission blocked while the lookup is in flight, and also after
            // a cancellation or error, because those handlers leave the value at 0.
            gameRechargeAmount = 0;
            Map<String, String> params = new HashMap<>();
            params.put("uid", accountUid);
            params.put("id", String.valueOf(gameBody.getId()));
            params.put("token", AccountManager.with().getToken());
            params.put("game_id", String.valueOf(gameBody.getGameId()));
            // Sent in seconds, matching the value stored by the date picker.
            params.put("starttime", String.valueOf(gameStartRechargeDate));
            ClientRequest.with().post(HostConstants.getGameAccountRechargeAmount, params, new Callback.PrepareCallback<String, ResultBody<String>>() {
                @Override
                public ResultBody<String> prepare(String result) throws Throwable {
                    // Puts money into the result only when data is a JSON object; otherwise the
                    // result carries just the code and msg.
                    JSONObject json = new JSONObject(result);
                    int code = json.optInt("code");
                    String msg = json.optString("msg");
                    if (json.has("data") && json.optJSONObject("data") != null){
                        JSONObject data = json.optJSONObject("data");
                        String money = data.optString("money");
                        return ResultBody.create(money, code, msg);
                    }
                    return ResultBody.create(code, msg);
                }

                @Override
                public void onCancelled(Callback.CancelledException e) {
                    // No loading dialog is shown for this lookup, so the failure handlers only
                    // report the problem.
                    ToastHelper.show("网络异常!");
                    LogHelper.e(e.getMessage());
                }

                @Override
                public void onError(Throwable e, boolean isOnCallback) {
                    ToastHelper.show("网络异常!");
                    LogHelper.e(e.getMessage());
                }

                @Override
                public void onFinished() {

                }

                @Override
                public void onSuccess(ResultBody<String> result) {
                    if (result.getCode() == ResultBody.SUCCESS){
                        // The displayed text uses two digits and RoundingMode.DOWN, which drops
                        // extra digits instead of rounding. gameRechargeAmount keeps the
                        // unformatted number, and that number is what gets submitted.
                        Number number = BigDecimalHelper.format(result.getData());
                        String amount = BigDecimalHelper.formatAmount(number, 2, RoundingMode.DOWN);
                        rechargeAmountView.setText(amount);
                        gameRechargeAmount = number;
                    } else {
                        // Clearing the amount makes a later submit report a zero amount instead of
                        // sending a stale value.
                        gameRechargeAmount = 0;
                        ToastHelper.show(result.getMsg());
                    }
                }
            });
        }
    }

    private void navigateBack(){
        // Does nothing unless the host set a callback through setOnBackCallback.
        if (onBackCallback != null){
            onBackCallback.run();
        }
    }

    private void showApplySuccessDialog(){
        RebateApplyCompletedDialog dialog = new RebateApplyCompletedDialog();
        String fragmentTag = RebateApplyCompletedDialog.class.getSimpleName();
        dialog.showDialog(getChildFragmentManager(), fragmentTag);
        // The callback is attached after showDialog, but it is read only when OK is tapped, so the
        // later assignment still takes effect.
        dialog.setOnCallback(new Runnable() {
            @Override
            public void run() {
                navigateBack();
            }
        });
    }

    private void showGameAccountListDialog(List<SecondaryAccount> accountList){
        String fragmentTag = AccountSelectorDialog.class.getSimpleName();
        Bundle dialogBundle = AccountSelectorDialog.toBundle(accountList);
        AccountSelectorDialog dialog = new AccountSelectorDialog();
        dialog.showDialog(getChildFragmentManager(), fragmentTag, dialogBundle);
        // A null choice shows a toast and keeps the previous account. A real choice replaces
        // currentSelectedAccount and triggers an amount refresh.
        dialog.setOnCallback(new Callback.Callable<SecondaryAccount>() {
            @Override
            public void call(SecondaryAccount data) {
                if (data == null){
                    ToastHelper.show("请选择充值小号");
                } else {
                    currentSelectedAccount = data;
                    gameAccountView.setText(data.getNickname());

                    refreshGameAccountRechargeAmount();
                }
            }
        });
    }

    private void showTimeSelectorDialog(){
        // A date can be picked only after an account is chosen.
        if (currentSelectedAccount == null){
            ToastHelper.show("请先选择小号!");
        } else {
            TimeSelectorDialog instance = TimeSelectorDialog.getDefault(getChildFragmentManager(), "充值起始时间");
            instance.setOnCompletedCallbacks(new Callback.Callable<String>() {
                @Override
                public void call(String data) {
                    Date selectedDate = DateHelper.findDateByTimestamp(data);
                    // A value that cannot be parsed gives a null date, which becomes 0 and leaves
                    // the start date unset for the lookup and submit checks.
                    long selectedTimestamp = selectedDate != null ? selectedDate.getTime() : 0;
                    String dateTime = DateHelper.formatDate(selectedTimestamp, "yyyy-MM-dd");
                    rechargeStartTimeView.setText(dateTime);
                    // Converts milliseconds to seconds with integer division; for example,
                    // 86,400,000 ms is stored as 86,400.
                    gameStartRechargeDate = selectedTimestamp / 1000;

                    refreshGameAccountRechargeAmount();
                }
            });
        }
    }

    private void submitRebateApply(){
        String token = AccountManager.with().getToken();

        int gameId = gameBody.getGameId();

        String message = null;
        // Checks run in a fixed order: account, server, role name, role ID, start date, amount.
        // Only the first failure is kept in message. The request is posted only when every check
        // passes, and message then stays null, so no toast follows.
        if (currentSelectedAccount == null || TextHelper.isEmpty(currentSelectedAccount.getUid())){
            message = "请选择充值小号";
        } else {
            // replaceAll removes every run of ASCII spaces, not only leading and trailing ones, so
            // "S 12" is checked and sent as "S12", and an entry of only spaces counts as empty.
            String gameServiceName = TextHelper.getEditText(gameServiceEditView).replaceAll(" +", "");
            if (TextHelper.isEmpty(gameServiceName)){
                message = "请正确填写充值所在区服";
            } else {
                String gameRoleName = TextHelper.getEditText(gameRoleNameEditView).replaceAll(" +", "");
                if (TextHelper.isEmpty(gameRoleName)){
                    message = "请输入游戏内角色名称";
                } else {
                    String gameRoleId = TextHelper.getEditText(gameRoleIdEditView).replaceAll(" +", "");
                    if (TextHelper.isEmpty(gameRoleId)){
                        message = "请输入游戏内角色专属ID";
                    } else {
                        // This local copy shadows the field and is the value sent as starttime.
                        long gameStartRechargeDate = this.gameStartRechargeDate;
                        if (gameStartRechargeDate <= 0){
                            message = "请选择起始时间";
                        } else {
                            // Catches both a lookup that never ran (null) and one that is pending
                            // or failed (0).
                            if (gameRechargeAmount == null || gameRechargeAmount.doubleValue() <= 0){
                                message = "充值金额不能为0";
                            } else {
                                double gameRechargeAmount = this.gameRechargeAmount.doubleValue();
                                // Props and note are not validated and are sent even when empty.
                                String gameProps = TextHelper.getEditText(propsEditView).replaceAll(" +", "");
                                String gameNote = TextHelper.getEditText(noteEditView).replaceAll(" +", "");
                                Map<String, String> params = new HashMap<>();
                                params.put("token", token);
                                params.put("uid", currentSelectedAccount.getUid());
                                params.put("game_server", gameServiceName);
                                params.put("role_id", gameRoleId);
                                params.put("role_name", gameRoleName);
                                // String.valueOf on a double, so 128.5 is sent as "128.5" and 100
                                // as "100.0".
                                params.put("recharge_money", String.valueOf(gameRechargeAmount));
                                params.put("bt_status", "1");
                                params.put("game_id", String.valueOf(gameId));
                                params.put("apply_prop", gameProps);
                                params.put("remarks", gameNote);
                                params.put("bt_id", String.valueOf(gameBody.getId()));
                                params.put("starttime", String.valueOf(gameStartRechargeDate));
                                // Each handler below dismisses this; cancellation and error only
                                // log, with no toast.
                                loadingDialog.show();
                                ClientRequest.with().post(HostConstants.rebateApply, params, new Callback.PrepareCallback<String, ResultBody<?>>() {
                                    @Override
                                    public ResultBody<?> prepare(String result) throws Throwable {
                                        return ResultBody.format(result);
                                    }

                                    @Override
                                    public void onCancelled(Callback.CancelledException e) {
                                        loadingDialog.dismiss();
                                        LogHelper.e(e.getMessage());
                                    }

                                    @Override
                                    public void onError(Throwable e, boolean isOnCallback) {
                                        loadingDialog.dismiss();
                                        LogHelper.e(e.getMessage());
                                    }

                                    @Override
                                    public void onFinished() {

                                    }

                                    @Override
                                    public void onSuccess(ResultBody<?> result) {
                                        loadingDialog.dismiss();
                                        // Only a success code opens the completion dialog; any
                                        // other code shows the server message and leaves the form
                                        // filled.
                                        if (result.getCode() == ResultBody.SUCCESS){
                                            showApplySuccessDialog();
                                        } else {
                                            ToastHelper.show(result.getMsg());
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }

        if (!TextHelper.isEmpty(message)){
            ToastHelper.show(message);
        }
    }

    /**
     * Called from the toolbar navigation and after OK in the completion dialog.
     */
    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }
}
