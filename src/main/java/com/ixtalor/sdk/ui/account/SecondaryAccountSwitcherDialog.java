/*
 * Shows a non-cancelable confirmation dialog for switching to a secondary account passed in
 * through toBundle. initData reads the account from the arguments and shows its nickname, or shows
 * a toast and closes the dialog when there is none. initData writes to the text view that initView
 * finds, so initView must run first. The confirm button hands the stored account to the registered
 * callback and closes the dialog, while cancel just closes it. The window width is recomputed on
 * start, on resume and on every configuration change.
 */
package com.ixtalor.sdk.ui.account;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.DisplayHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.sdk.data.model.SecondaryAccount;

public class SecondaryAccountSwitcherDialog extends BaseDialogFragment {

    /**
     * toBundle and initData both use this key, so they must stay in sync; otherwise getParcelable
     * returns null and the dialog closes itself as if no account was given.
     */
    private static final String EXTRA_SECONDARY_ACCOUNT = "secondary_account";

    private TextView secondaryAccountView;
    private Callback.Callable<SecondaryAccount> onSwitcherAccountCallback;
    private SecondaryAccount account;

    public static Bundle toBundle(SecondaryAccount account){
        Bundle bundle=new Bundle();
        bundle.putParcelable(EXTRA_SECONDARY_ACCOUNT,account);
        return bundle;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_secondary_account_switcher";
    }

    @Override
    protected void initData() {
        // Missing arguments fall back to an empty bundle, so getParcelable returns null and the
        // dismiss branch runs instead of throwing.
        Bundle bundle=getArguments()!=null?getArguments():Bundle.EMPTY;
        SecondaryAccount account=bundle.getParcelable(EXTRA_SECONDARY_ACCOUNT);
        if(account==null){
            ToastHelper.show("请选择要切换的小号");
            dismissAllowingStateLoss();
        } else {
            secondaryAccountView.setText(account.getNickname());
            this.account=account;
        }
    }

    @Override
    protected void initView(View view) {
        // Back presses and outside touches do not close the dialog, so it closes through the two
        // buttons or the missing-account path.
        setCancelable(false);
        secondaryAccountView=findViewById(view,"secondary_account_switcher");
        ViewHelper.setSingleClick(findViewById(view,"secondary_account_switcher_cancel"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        ViewHelper.setSingleClick(findViewById(view,"secondary_account_switcher_confirm"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback may be unset; the dialog closes either way.
                if(onSwitcherAccountCallback!=null) onSwitcherAccountCallback.call(account);
                dismissAllowingStateLoss();
            }
        });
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

    private void refreshWindowSize(Configuration configuration){
        if(getActivity().getWindow()==null) return;
        // Portrait uses 75% of the screen width and any other orientation uses 50%; on a
        // 1080-pixel-wide portrait screen the width becomes 810 and the height wraps its content.
        double widthPercent=configuration.orientation==Configuration.ORIENTATION_PORTRAIT?0.75:0.5;
        setDialogWidthAndHeight(BigDecimalHelper.multiplyOperation(DisplayHelper.getScreenWidth(),widthPercent).intValue(),
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setOnSwitcherAccountCallback(Callback.Callable<SecondaryAccount> onSwitcherAccountCallback) {
        this.onSwitcherAccountCallback = onSwitcherAccountCallback;
    }
}
