/*
 * Lists the logged-in user's secondary accounts and hosts the actions on them: add, edit, delete,
 * set default and switch. initView builds the loading dialog and binds the views. initData then
 * loads the list and routes the adapter's per-row callbacks into this fragment's action methods;
 * it relies on initView having created loadingDialog first. Add and edit place a
 * SecondaryAccountModifyFragment in an overlay container, which is shown while the child is open
 * and hidden when the child reports back or success; a success also reloads the list. Each server
 * action checks for a stored token and shows a toast instead of calling out when it is empty.
 */
package com.ixtalor.sdk.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.content.LocalBroadcastManager;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.PreferencesHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.core.widget.MaterialToolBar;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.Constant;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.SecondaryAccount;
import com.ixtalor.sdk.ui.account.adapter.SecondaryAccountManagerAdapter;
import com.ixtalor.sdk.ui.auth.UserApiDispatcher;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;
import com.ixtalor.sdk.ui.common.MsgAlertDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SecondaryAccountListFragment extends BaseFragment {

    /**
     * Shared by the ListView, the row callbacks and the network callbacks; list reloads and
     * default-account changes are pushed into it rather than into the view.
     */
    private final SecondaryAccountManagerAdapter adapter = new SecondaryAccountManagerAdapter();
    private LoadingDialogWrapper loadingDialog;
    /**
     * Overlay host for the add/edit child fragment: VISIBLE only while a child is open, GONE after
     * the child's back or success callback runs.
     */
    private FrameLayout containerView;
    /**
     * Supplied by the hosting screen and run from the toolbar navigation button; nothing happens
     * while it is null.
     */
    private Runnable onBackCallback;

    /**
     * Opens the modify fragment with no arguments, which that fragment treats as add mode.
     */
    private void addSecondaryAccount() {
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }
        // Clears any earlier child's views and reveals the overlay before the transaction puts the
        // new fragment into it.
        containerView.removeAllViews();
        containerView.setVisibility(View.VISIBLE);
        final SecondaryAccountModifyFragment fragment = new SecondaryAccountModifyFragment();
        getChildFragmentManager()
                .beginTransaction()
                .replace(containerView.getId(), fragment)
                .commitAllowingStateLoss();
        // The callbacks are attached after the commit call; commitAllowingStateLoss schedules the
        // transaction instead of running it at once, and the child reads these fields only on
        // clicks, so the order works.
        fragment.setOnBackCallback(new Runnable() {
            @Override
            public void run() {
                containerView.removeAllViews();
                containerView.setVisibility(View.GONE);
            }
        });
        // After a successful add the list is fetched again from the server, so the new account
        // shows up, and the overlay is closed.
        fragment.setOnAddAccountCallback(new Runnable() {
            @Override
            public void run() {
                getSecondaryAccountList();
                containerView.removeAllViews();
                containerView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * A null account means nothing was picked; a non-null one is first confirmed, then passed to
     * the delete dialog.
     */
    private void deleteSecondaryAccount(final SecondaryAccount account) {
        final String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
        } else if (account != null) {
            // Confirming here deletes nothing by itself; it only opens
            // SecondaryAccountDeleteDialog for the same account.
            new MsgAlertDialog.Builder()
                    .setTitle("删除小号提示")
                    .setMessage("小号一旦删除不可恢复,是否删除当前小号?")
                    .setOnConfirmListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showSecondaryAccountDeleteDialog(account);
                        }
                    })
                    .show(getChildFragmentManager());
        } else {
            ToastHelper.show("请选择要删除的小号");
        }
    }

    /**
     * Posts only the token to HostConstants.getSubList. SecondaryAccount.format parses the
     * response in prepare into a pair: the first item is the account list, and the Integer second
     * item is not used here.
     */
    private void getSecondaryAccountList() {
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
        } else {
            // onFinished is empty, so the cancel, error and success branches each dismiss this
            // dialog themselves; a new branch must do the same or the dialog stays up.
            loadingDialog.show();
            Map<String, String> map = new HashMap<>();
            map.put("token", token);
            ClientRequest.with()
                    .post(HostConstants.getSubList, map,
                            new Callback.PrepareCallback<String, ResultBody<Pair<List<SecondaryAccount>, Integer>>>() {
                                @Override
                                public ResultBody<Pair<List<SecondaryAccount>, Integer>> prepare(String response) throws Throwable {
                                    return SecondaryAccount.format(response);
                                }

                                @Override
                                public void onCancelled(Callback.CancelledException e) {
                                    ToastHelper.show("网络异常");
                                    LogHelper.e(e.getMessage());
                                    loadingDialog.dismiss();
                                }

                                @Override
                                public void onError(Throwable e, boolean b) {
                                    ToastHelper.show("网络异常");
                                    LogHelper.e(e.getMessage());
                                    loadingDialog.dismiss();
                                }

                                @Override
                                public void onFinished() {

                                }

                                @Override
                                public void onSuccess(ResultBody<Pair<List<SecondaryAccount>, Integer>> result) {
                                    loadingDialog.dismiss();
                                    if (result.getCode() == ResultBody.SUCCESS) {
                                        // The list goes through formatAccountList before it
                                        // replaces the adapter's data.
                                        List<SecondaryAccount> list = result.getData().first;
                                        adapter.setDataChanged(SecondaryAccount.formatAccountList(list));
                                    } else {
                                        // A non-success code only shows the server message and
                                        // leaves the current list as it was.
                                        ToastHelper.show(result.getMsg());
                                    }
                                }

                            }
                    );
        }
    }

    /**
     * Same overlay flow as addSecondaryAccount, but the account is passed as arguments, so the
     * child opens in edit mode with its nickname filled in.
     */
    private void modifySecondaryAccount(final SecondaryAccount account) {
        final String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
        } else if (account != null) {
            containerView.removeAllViews();
            containerView.setVisibility(View.VISIBLE);
            final SecondaryAccountModifyFragment fragment = new SecondaryAccountModifyFragment();
            fragment.setArguments(SecondaryAccountModifyFragment.toBundle(account));
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(containerView.getId(), fragment)
                    .commitAllowingStateLoss();
            fragment.setOnBackCallback(new Runnable() {
                @Override
                public void run() {
                    containerView.removeAllViews();
                    containerView.setVisibility(View.GONE);
                }
            });
            // A successful edit reloads the list so the new nickname appears, then closes the
            // overlay.
            fragment.setOnModifyAccountCallback(new Runnable() {
                @Override
                public void run() {
                    getSecondaryAccountList();
                    containerView.removeAllViews();
                    containerView.setVisibility(View.GONE);
                }
            });
        } else {
            ToastHelper.show("请选择要修改的小号");
        }
    }

    /**
     * Posts token, id and is_all to userPlayTransfer; is_all is the string form of
     * account.getIsDefault().
     */
    private void setDefaultAccount(final SecondaryAccount account) {
        final String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
        } else if (account != null) {
            loadingDialog.show();
            Map<String, String> map = new HashMap<>();
            map.put("token", token);
            map.put("id", String.valueOf(account.getId()));
            map.put("is_all", String.valueOf(account.getIsDefault()));
            ClientRequest.with()
                    .post(HostConstants.userPlayTransfer, map,
                            new Callback.PrepareCallback<String, ResultBody<?>>() {
                                @Override
                                public ResultBody<?> prepare(String response) throws Throwable {
                                    return ResultBody.format(response);
                                }

                                @Override
                                public void onCancelled(Callback.CancelledException e) {
                                    ToastHelper.show("网络异常");
                                    LogHelper.e(e.getMessage());
                                    loadingDialog.dismiss();
                                }

                                @Override
                                public void onError(Throwable e, boolean b) {
                                    ToastHelper.show("网络异常");
                                    LogHelper.e(e.getMessage());
                                    loadingDialog.dismiss();
                                }

                                @Override
                                public void onFinished() {

                                }

                                @Override
                                public void onSuccess(ResultBody<?> body) {
                                    loadingDialog.dismiss();
                                    if (body.getCode() == ResultBody.SUCCESS) {
                                        // On success the adapter is updated locally with the same
                                        // default value that was sent, instead of reloading the
                                        // whole list.
                                        adapter.setDefaultSecondaryAccount(
                                                account, account.getIsDefault()
                                        );
                                    } else {
                                        ToastHelper.show(body.getMsg());
                                    }
                                }

                            }
                    );
        } else {
            ToastHelper.show("请选择要设置的小号");
        }
    }

    /**
     * Opens the delete dialog with the account as arguments; when the dialog reports completion,
     * the list is reloaded from the server.
     */
    private void showSecondaryAccountDeleteDialog(SecondaryAccount user) {
        Bundle value = SecondaryAccountDeleteDialog.toBundle(user);
        SecondaryAccountDeleteDialog dialog = new SecondaryAccountDeleteDialog();
        dialog.showDialog(
                getChildFragmentManager(),
                SecondaryAccountDeleteDialog.class.getSimpleName(), value
        );
        dialog.setOnCompletedCallback(new Runnable() {
            @Override
            public void run() {
                getSecondaryAccountList();
            }
        });
    }

    /**
     * Works on the adapter's currently selected row, not on a row callback. It rejects the case
     * with no selection and any account whose status is 0 before the dialog opens.
     */
    private void switcherSecondaryAccount() {
        SecondaryAccount user = adapter.getSelectedAccount();
        if (user == null) {
            ToastHelper.show("请选择要切换的小号");
        } else if (user.getStatus() == 0) {
            ToastHelper.show("当前小号不可用");
        } else {
            Bundle value = SecondaryAccountSwitcherDialog.toBundle(user);
            SecondaryAccountSwitcherDialog dialog = new SecondaryAccountSwitcherDialog();
            dialog.showDialog(
                    getChildFragmentManager(),
                    SecondaryAccountSwitcherDialog.class.getSimpleName(),
                    value
            );
            // On a confirmed switch: stores the new uid in preferences (skipped when it is empty,
            // so any earlier value stays), clears the cached secondary account, broadcasts the
            // anti-addiction action, hides the menu and float window, fires the logout result, and
            // only then starts auto-login if that is enabled, so the new login begins after the
            // old session state is torn down.
            dialog.setOnSwitcherAccountCallback(new Callback.Callable<SecondaryAccount>() {
                @Override
                public void call(SecondaryAccount data) {
                    if (TextHelper.isNotEmpty(data.getUid())) {
                        PreferencesHelper.getDefault()
                                .put("secondary_account_uid", data.getUid());
                    }
                    AccountManager.with().clearSecondaryAccount();
                    LocalBroadcastManager.getInstance(getActivity())
                            .sendBroadcast(new Intent(
                                    Constant.getAction(getActivity(), ".AntiAddictionTask")
                            ));
                    XTApiManager.with().showMenu(false);
                    XTApiManager.with().showFloatWindow(false);
                    UserApiDispatcher.with().setLogoutResultCallbackEvent(getActivity());
                    if (XTApiManager.with().isAfterSwitchAccountAutoLogin()) {
                        XTApiManager.with().startAutoLogin();
                    }
                }
            });
        }
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_secondary_account_list";
    }

    @Override
    protected void initData() {
        getSecondaryAccountList();
        adapter.setOnSetDefaultAccountCallback(new Callback.Callable<SecondaryAccount>() {
            @Override
            public void call(SecondaryAccount data) {
                setDefaultAccount(data);
            }
        });
        adapter.setOnModifyAccountCallback(new Callback.Callable<SecondaryAccount>() {
            @Override
            public void call(SecondaryAccount data) {
                modifySecondaryAccount(data);
            }
        });
        adapter.setOnDeleteAccountCallback(new Callback.Callable<SecondaryAccount>() {
            @Override
            public void call(SecondaryAccount data) {
                deleteSecondaryAccount(data);
            }
        });
    }

    @Override
    protected void initView(View view) {
        loadingDialog = LoadingDialogWrapper.create(getActivity());
        MaterialToolBar toolbar = findViewById(view, "secondary_account_list_toolbar");
        toolbar.setTitleSize(16);
        toolbar.setTitleCentered(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onBackCallback != null) {
                    onBackCallback.run();
                }
            }
        });
        containerView = findViewById(view, "secondary_account_container");

        ListView listView = findViewById(view, "secondary_account_list_view");
        listView.setAdapter(adapter);

        View addView = findViewById(view, "secondary_account_list_add");
        // Add and switch go through ViewHelper.setSingleClick instead of a plain listener.
        ViewHelper.setSingleClick(addView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addSecondaryAccount();
            }
        });

        View switcherView = findViewById(view, "secondary_account_list_switcher");
        ViewHelper.setSingleClick(switcherView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switcherSecondaryAccount();
            }
        });
    }

    /**
     * Must be set for the toolbar back button to do anything.
     */
    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }

}
