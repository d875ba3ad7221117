/*
 * A form fragment for naming a secondary account. It runs in add mode when no account argument is
 * present and in edit mode when toBundle supplied one. initView limits the field to 12 characters,
 * filters spaces and keeps a live count. initData then chooses the mode from the arguments, sets
 * the title and the prefilled nickname, and binds the confirm button; it reads toolBar, editText
 * and confirmView, so initView must run first. Both modes trim the nickname, check that it is 3 to
 * 12 characters long, post it with the token and the device MAC, and on success run the host's
 * matching callback.
 */
package com.ixtalor.sdk.ui.account;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.DeviceHelper;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.core.widget.MaterialToolBar;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.SecondaryAccount;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;

import java.util.HashMap;
import java.util.Map;

public class SecondaryAccountModifyFragment extends BaseFragment {

    /**
     * Argument key shared by toBundle and initData; both must use it for edit mode to work.
     */
    private static final String EXTRA_SECONDARY_ACCOUNT = "secondary_account";
    private LoadingDialogWrapper loadingDialog;
    /**
     * Set by the host; run only after a successful add, and skipped when null.
     */
    private Runnable onAddAccountCallback;
    private Runnable onModifyAccountCallback;
    private MaterialToolBar toolBar;
    private EditText editText;
    private TextView tvLength;
    private TextView confirmView;
    private Runnable onBackCallback;

    /**
     * Add mode: posts token, nickname and MAC to userPlayRegister.
     */
    private void addSecondaryAccount() {
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }
        String nickname = editText.getText().toString().trim();
        // Length is checked after trimming: "  ab " trims to "ab" (2 characters) and is rejected,
        // while "abc" passes.
        if (TextHelper.isEmpty(nickname) || nickname.length() < 3 || nickname.length() > 12) {
            ToastHelper.show("小号昵称格式不符");
        } else {
            loadingDialog.show();
            Map<String, String> map = new HashMap<>();
            map.put("token", token);
            map.put("nickname", nickname);
            map.put("mac", DeviceHelper.getMacAddress());
            ClientRequest.with()
                    .post(HostConstants.userPlayRegister, map, new Callback.PrepareCallback<String, ResultBody<String>>() {
                        @Override
                        public ResultBody<String> prepare(String response) throws Throwable {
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
                        public void onSuccess(ResultBody<String> result) {
                            loadingDialog.dismiss();
                            // Only the code is checked; the String data in the body is not read.
                            if (result.getCode() == ResultBody.SUCCESS) {
                                ToastHelper.show("添加成功");
                                if (onAddAccountCallback != null) {
                                    onAddAccountCallback.run();
                                }
                            } else {
                                ToastHelper.show(result.getMsg());
                            }
                        }

                    });
        }
    }

    /**
     * accountId is sent as "id"; the nickname checks match addSecondaryAccount.
     */
    private void modifySecondaryAccount(int accountId) {
        // Edit mode: the same checks as add, but it posts to userPlayCrt with the account id
        // added.
        final String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }
        String nickname = editText.getText().toString().trim();
        if (TextHelper.isEmpty(nickname) || nickname.length() < 3 || nickname.length() > 12) {
            ToastHelper.show("小号昵称格式不符");
        } else {
            loadingDialog.show();
            Map<String, String> map = new HashMap<>();
            map.put("token", token);
            map.put("nickname", nickname);
            map.put("id", String.valueOf(accountId));
            map.put("mac", DeviceHelper.getMacAddress());
            ClientRequest.with()
                    .post(HostConstants.userPlayCrt, map, new Callback.PrepareCallback<String, ResultBody<?>>() {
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
                        public void onSuccess(ResultBody<?> result) {
                            // Only a success code runs onModifyAccountCallback; any other code
                            // shows the server message and keeps the form open.
                            loadingDialog.dismiss();
                            if (result.getCode() == ResultBody.SUCCESS) {
                                ToastHelper.show("修改成功");
                                if (onModifyAccountCallback != null) {
                                    onModifyAccountCallback.run();
                                }
                            } else {
                                ToastHelper.show(result.getMsg());
                            }
                        }

                    });
        }
    }

    /**
     * Replaces any filters already on the field with exactly these two.
     */
    private void setEditTextInhibitInputSpace(EditText editText) {
        InputFilter spaceFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Returning "" drops input only when the whole inserted text equals a single
                // space. Returning null accepts the source unchanged, so a pasted "a b" is kept as
                // it is.
                if (source.equals(" ")) return "";
                return null;
            }
        };
        // The space filter runs first, then LengthFilter(12) cuts whatever would push the text
        // past 12; for example, 11 characters plus a pasted "xyz" keeps only "x".
        InputFilter[] filters = {spaceFilter, new InputFilter.LengthFilter(12)};
        editText.setFilters(filters);
    }

    /**
     * Builds the arguments that switch this fragment into edit mode; it needs SecondaryAccount to
     * be Parcelable.
     */
    public static Bundle toBundle(SecondaryAccount user) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_SECONDARY_ACCOUNT, user);
        return bundle;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_secondary_account_modify";
    }

    @Override
    protected void initData() {
        // Falls back to Bundle.EMPTY so that, when there are no arguments, getParcelable yields
        // null and the fragment runs in add mode.
        Bundle bundle = getArguments() != null ? getArguments() : Bundle.EMPTY;
        final SecondaryAccount account = bundle.getParcelable(EXTRA_SECONDARY_ACCOUNT);
        toolBar.setTitle(account == null ? "添加小号" : "修改小号");
        if (account != null) {
            editText.setText(account.getNickname());
        }
        // The captured account fixes the mode for every click: null calls add, anything else edits
        // by its id.
        ViewHelper.setSingleClick(confirmView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (account == null) {
                    addSecondaryAccount();
                } else {
                    modifySecondaryAccount(account.getId());
                }
            }
        });
    }

    @Override
    protected void initView(View view) {
        loadingDialog = LoadingDialogWrapper.create(getActivity());
        toolBar = findViewById(view, "secondary_account_modify_toolbar");
        toolBar.setTitleSize(16);
        toolBar.setTitleCentered(false);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onBackCallback != null) {
                    onBackCallback.run();
                }
            }
        });
        editText = findViewById(view, "xt_et_small");
        tvLength = findViewById(view, "xt_tv_length");
        confirmView = findViewById(view, "xt_tv_determine");
        setEditTextInhibitInputSpace(editText);
        ViewHelper.setOnAfterTextChangedListener(editText, new Callback.Callable<String>() {
            @Override
            public void call(String data) {
                // Shows the current length against the 12-character cap, for example "5/12" after
                // typing five characters.
                tvLength.setText(String.format("%s/12", data.length()));
            }
        });
        // Cancel does the same as the toolbar back button.
        View cancelView = findViewById(view, "xt_tv_cancel");
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onBackCallback != null) {
                    onBackCallback.run();
                }
            }
        });
    }

    /**
     * Set by the list fragment so that it can reload and close the overlay after an add.
     */
    public void setOnAddAccountCallback(Runnable onAddAccountCallback) {
        this.onAddAccountCallback = onAddAccountCallback;
    }

    /**
     * Used by both the toolbar back button and cancel.
     */
    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }

    /**
     * Set by the list fragment so that it can reload and close the overlay after an edit.
     */
    public void setOnModifyAccountCallback(Runnable onModifyAccountCallback) {
        this.onModifyAccountCallback = onModifyAccountCallback;
    }

}
