/*
 * A dialog that asks for a nickname for a secondary account. The input blocks single-space entries
 * and is capped at 12 characters, and a counter shows the length with spaces removed. Submit
 * checks that the stripped name has 3 to 12 characters, passes it to onCallback and dismisses.
 * Cancel and switch-account both run the same switch callback and dismiss. Width follows the
 * orientation rule of 75% in portrait and 50% in landscape.
 */
package com.ixtalor.sdk.ui.auth;

import android.content.res.Configuration;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.DisplayHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewHelper;

/**
 * 描    述	设置二级账号信息
 */
public class CreateSecondaryAccountDialog extends BaseDialogFragment {

    private EditText etNickname;
    private TextView tvCount;
    private TextView tvSwitchAccount;
    private TextView tvCancel;
    private TextView tvSubmit;
    private Callback.Callable<String> onCallback;
    private Runnable onSwitchAccountCallback;

    /**
     * A 1080 px wide portrait screen gives 810 px, while landscape uses half the width; the height
     * wraps the content.
     */
    private void refreshWindowSize(Configuration newConfig) {
        if (getActivity().getWindow() != null) {
            double scalar = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? 0.75 : 0.5;
            int w = BigDecimalHelper.multiplyOperation(DisplayHelper.getScreenWidth(), scalar).intValue();
            setDialogWidthAndHeight(w, FrameLayout.LayoutParams.WRAP_CONTENT);
        }
    }


    /**
     * The first filter drops input only when the incoming text equals a single space, so pasted
     * text with inner spaces still gets through; the LengthFilter then caps the whole text at 12
     * characters. The counter and submit strip spaces again for this reason.
     */
    public static void setEditTextInhibitInputSpace(EditText editText) {
        InputFilter filter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.equals(" ")) return "";
                return null;
            }
        };
        //添加对应的过滤器即可
        editText.setFilters(new InputFilter[]{filter, new InputFilter.LengthFilter(12)});
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_add_sub_account";
    }

    @Override
    protected void initData() {

        // Cancel behaves exactly like switch account, running the same callback and dismissing.
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onSwitchAccountCallback != null) {
                    onSwitchAccountCallback.run();
                }
                dismissAllowingStateLoss();
            }
        });

        tvSwitchAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onSwitchAccountCallback != null) {
                    onSwitchAccountCallback.run();
                }
                dismissAllowingStateLoss();
            }
        });

        ViewHelper.setOnAfterTextChangedListener(etNickname, new Callback.Callable<String>() {
            @Override
            public void call(String s) {
                String text = TextHelper.getEditText(etNickname);
                // Counts the text with space runs removed, so "ab c" shows "3/12".
                String newText = text.replaceAll(" +", "");
                tvCount.setText(String.format("%s/12", newText.length()));
            }
        });
        tvSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String nickName = TextHelper.getEditText(etNickname);
                // Spaces are stripped before checking, so "a b" becomes "ab", whose length of 2
                // triggers the 3-12 tip, and an all-space entry triggers the empty-nickname tip.
                String strippedName = nickName.replaceAll(" +", "");
                String tip;
                if (TextHelper.isEmpty(strippedName)) {
                    tip = "请输入昵称";
                } else {
                    if (strippedName.length() < 3 || strippedName.length() > 12) {
                        tip = "请输入3-12位的名字";
                    } else {
                        if (onCallback != null) {
                            // The callback receives the stripped name, not the raw text, and the
                            // dialog is dismissed even when no callback is set.
                            onCallback.call(strippedName);
                        }
                        dismissAllowingStateLoss();
                        return;
                    }
                }
                ToastHelper.show(tip);
            }
        });
    }

    @Override
    protected void initView(View root) {
        // Back press and outside touches cannot close the dialog, so it ends only through its
        // buttons.
        setCancelable(false);
        tvSwitchAccount = findViewById(root, "xt_tv_switch_account");
        etNickname = findViewById(root, "xt_et_nickname");
        tvCount = findViewById(root, "xt_tv_count");
        tvCancel = findViewById(root, "xt_tv_cancel");
        tvSubmit = findViewById(root, "xt_tv_submit");
        // The filters are installed as soon as the field is found, before any text is entered.
        setEditTextInhibitInputSpace(etNickname);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshWindowSize(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshWindowSize(getResources().getConfiguration());
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshWindowSize(getResources().getConfiguration());
    }

    public void setOnCallback(Callback.Callable<String> onCallback) {
        this.onCallback = onCallback;
    }

    public void setOnSwitchAccountCallback(Runnable onSwitchAccountCallback) {
        this.onSwitchAccountCallback = onSwitchAccountCallback;
    }
}
