/*
 * Hosts the two-step security password flow in one container and swaps the first step for the
 * second once the SMS code has been verified. initData reads from the account whether a password
 * already exists, sets the toolbar title to match and passes that flag on to the second step. It
 * uses the toolbar and container found in initView, so initView must run first. The second step's
 * success and the toolbar's navigation click are forwarded to callbacks set by the owner.
 */
package com.ixtalor.sdk.ui.account;

import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.widget.MaterialToolBar;
import com.ixtalor.sdk.data.db.AccountManager;

public class SettingSecurityCodeFragment extends BaseFragment {

    private MaterialToolBar toolBar;
    private FrameLayout containerView;
    private Runnable onBackCallback;
    private Runnable onSecurityCodeChangedCallback;

    /**
     * 设置或者修改安全码
     * @param hasSecurityCode 是否已经设置了安全码
     * @param pair   Pair的first是填写的验证码；second是根据填写的验证码换取的token
     */
    private void setSecurityCodeFragment(boolean hasSecurityCode,Pair<String,String> pair){
        SettingSecurityCode2Fragment fragment=new SettingSecurityCode2Fragment();
        fragment.setArguments(SettingSecurityCode2Fragment.toBundle(hasSecurityCode,pair.first,pair.second));
        getChildFragmentManager().beginTransaction().replace(containerView.getId(), fragment).commitAllowingStateLoss();
        // The callback is set after the commit. This works because the second step reads it only
        // when its request succeeds, which follows a user click.
        fragment.setOnCompletedCallback(new Runnable() {
            @Override
            public void run() {
                if(onSecurityCodeChangedCallback!=null) onSecurityCodeChangedCallback.run();
            }
        });
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_setting_security_code";
    }

    @Override
    protected void initData() {
        // The flag is read once and captured as final by the step-one callback, so a later change
        // to the account alters neither the title nor the flag given to step two.
        final boolean hasSecurityCode= AccountManager.with().hasSecurityCode();
        toolBar.setTitle(hasSecurityCode?"修改安全密码":"设置安全密码");
        SettingSecurityCode1Fragment fragment=new SettingSecurityCode1Fragment();
        getChildFragmentManager().beginTransaction().replace(containerView.getId(),fragment).commitAllowingStateLoss();
        fragment.setOnCompletedCallback(new Callback.Callable<Pair<String, String>>() {
            @Override
            public void call(Pair<String, String> result) {
                setSecurityCodeFragment(hasSecurityCode,result);
            }
        });
    }

    @Override
    protected void initView(View view) {
        containerView=findViewById(view,"setting_security_code_container");
        toolBar=findViewById(view,"setting_security_code_toolbar");
        toolBar.setTitleSize(16);
        toolBar.setTitleCentered(false);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The owner decides what back means; without a registered callback the navigation
                // icon does nothing.
                if(onBackCallback!=null) onBackCallback.run();
            }
        });
    }

    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }

    public void setOnSecurityCodeChangedCallback(Runnable onSecurityCodeChangedCallback) {
        this.onSecurityCodeChangedCallback = onSecurityCodeChangedCallback;
    }
}
