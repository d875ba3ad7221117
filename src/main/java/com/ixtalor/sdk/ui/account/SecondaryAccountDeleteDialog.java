/*
 * Confirmation dialog that deletes a secondary account once the user types a locally generated
 * image captcha. The account arrives as a Parcelable in the arguments built by toBundle; without
 * it, the dialog shows a toast and closes. Tapping the image makes a new bitmap and expected code.
 * Submit compares the input case-insensitively and, only on a match, posts the token, id and
 * user_id to the delete endpoint. A server success runs the completion callback and closes the
 * dialog; other outcomes show a toast and leave it open.
 */
package com.ixtalor.sdk.ui.account;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.BitmapCodeHelper;
import com.ixtalor.core.util.DisplayHelper;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.SecondaryAccount;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * 删除小号弹窗
 */
public class SecondaryAccountDeleteDialog extends BaseDialogFragment {

    /**
     * The same key is written by toBundle and read in initData.
     */
    private static final String EXTRA_SECONDARY_ACCOUNT = "secondary_account";
    private EditText xtEditCode;
    private TextView tvSubmit;
    private ImageView xtDialogDeleteImage;
    /**
     * Holds the text drawn in the captcha bitmap currently shown. It stays null if the first
     * createBitmap returns null. Because equalsIgnoreCase(null) is false, every submit then
     * reports a wrong code until the image is tapped.
     */
    private String verifyCode;
    private Runnable onCompletedCallback;
    private LoadingDialogWrapper loadingDialog;

    public static Bundle toBundle(SecondaryAccount secondaryAccount) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_SECONDARY_ACCOUNT, secondaryAccount);
        return bundle;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_secondary_account_delete";
    }

    @Override
    protected void initData() {

        // Bundle.EMPTY stands in for missing arguments, so the lookup below just yields null.
        Bundle arguments = getArguments() != null ? getArguments() : Bundle.EMPTY;
        SecondaryAccount secondaryAccount = arguments.getParcelable(EXTRA_SECONDARY_ACCOUNT);
        if (secondaryAccount == null) {
            ToastHelper.show("请选择要删除的小号");
            dismissAllowingStateLoss();
            return;
        }
        // Each tap replaces both the image and verifyCode, so the code from the previous image no
        // longer matches.
        xtDialogDeleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bitmap = BitmapCodeHelper.with().createBitmap();
                xtDialogDeleteImage.setImageBitmap(bitmap);
                verifyCode = BitmapCodeHelper.with().getVerifyCode();
            }
        });
        // verifyCode is read right after createBitmap so the expected text belongs to the bitmap
        // just generated.
        Bitmap bitmap = BitmapCodeHelper.with().createBitmap();
        if (bitmap != null) {
            xtDialogDeleteImage.setImageBitmap(bitmap);
            verifyCode = BitmapCodeHelper.with().getVerifyCode();
        }
        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteAccount(secondaryAccount);
            }
        });
    }

    @Override
    protected void initView(View rootView) {
        // The back key and touches outside do not close the dialog. Only the cancel button or a
        // successful delete dismisses it.
        setCancelable(false);

        loadingDialog = LoadingDialogWrapper.create(getActivity());
        tvSubmit = findViewById(rootView, "xt_tv_confirm_submit");
        xtEditCode = findViewById(rootView, "xt_edit_code");
        xtDialogDeleteImage = findViewById(rootView, "xt_dialog_delete_image");
        View cancelBtn = findViewById(rootView, "xt_tv_confirm_cancel");
        ViewHelper.setSingleClick(cancelBtn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Also hides the loading dialog, since a delete request may still be running when
                // cancel is tapped.
                loadingDialog.dismiss();
                dismiss();
            }
        });
    }

    private void deleteAccount(SecondaryAccount secondaryAccount) {

        String code = TextHelper.getEditText(xtEditCode).replaceAll(" +", "");

        LogHelper.d("打印的删除小号的信息，验证码:" + verifyCode + "用户输入:" + code);

        if (TextHelper.isEmpty(code)) {
            ToastHelper.show("请输入验证码");
            return;
        }
        // Matching ignores case: typing "ab3x" passes for an image showing "AB3X".
        if (code.equalsIgnoreCase(verifyCode)) {
            String token = AccountManager.with().getToken();
            Map<String, String> params = new HashMap<>();
            params.put("token", token);
            params.put("id", String.valueOf(secondaryAccount.getId()));
            params.put("user_id", String.valueOf(secondaryAccount.getUserId()));
            loadingDialog.show();
            ClientRequest.with().post(HostConstants.userPlayDel, params, new Callback.PrepareCallback<String, ResultBody<?>>() {
                @Override
                public ResultBody<?> prepare(String result) throws Throwable {
                    return ResultBody.format(result);
                }

                @Override
                public void onSuccess(ResultBody<?> result) {
                    loadingDialog.dismiss();
                    // Any non-success code keeps the dialog open and the captcha unchanged, so the
                    // same code can be submitted again.
                    if (result.getCode() == ResultBody.SUCCESS) {
                        ToastHelper.show("删除成功");
                        if (onCompletedCallback != null) {
                            onCompletedCallback.run();
                        }
                        dismissAllowingStateLoss();
                    } else {
                        ToastHelper.show(result.getMsg());
                    }
                }

                @Override
                public void onError(Throwable throwable, boolean b) {
                    // Network errors and cancellation only show a toast. The dialog stays open for
                    // another try.
                    ToastHelper.show("网络异常");
                    LogHelper.e(throwable.getMessage());
                    loadingDialog.dismiss();
                }

                @Override
                public void onCancelled(Callback.CancelledException e) {
                    ToastHelper.show("网络异常");
                    LogHelper.e(e.getMessage());
                    loadingDialog.dismiss();
                }

                @Override
                public void onFinished() {

                }
            });
        } else {
            ToastHelper.show("验证码错误");
        }
    }

    /**
     * Width is 75% of screen width in portrait and 50% in landscape, and the height wraps content.
     * For example, a 1080-wide portrait screen gives 810; in landscape at 2400 wide it gives 1200.
     * intValue drops the fraction, so 1081 × 0.75 = 810.75 becomes 810.
     */
    private void refreshWindowSize(Configuration configuration) {
        if (getActivity().getWindow() != null) {
            boolean portrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
            double multiplier = portrait ? 0.75 : 0.5;
            int width = BigDecimalHelper.multiplyOperation(DisplayHelper.getScreenWidth(), multiplier).intValue();
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            setDialogWidthAndHeight(width, height);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshWindowSize(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The size is applied in onStart and onResume as well as on configuration change. This
        // keeps the width matched to the current orientation whenever the dialog becomes visible
        // again.
        refreshWindowSize(getResources().getConfiguration());
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshWindowSize(getResources().getConfiguration());
    }

    /**
     * Runs only after the server reports a successful delete, just before the dialog dismisses
     * itself.
     */
    public void setOnCompletedCallback(Runnable onCompletedCallback) {
        this.onCompletedCallback = onCompletedCallback;
    }
}
