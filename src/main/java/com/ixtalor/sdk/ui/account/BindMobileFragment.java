/*
 * Hosts the bind-mobile flow in one container and swaps child fragments step by step. It starts
 * with binding (step 1), or with the bound result (step 2) when the stored account already has a
 * mobile. From there it moves to verifying the current number (step 3) and entering the new one
 * (step 4). Each step's completion callback triggers the next replace, and the last step, like the
 * toolbar back arrow, runs onBackCallback so the host can leave.
 */
package com.ixtalor.sdk.ui.account;

import android.view.View;
import android.widget.FrameLayout;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.widget.MaterialToolBar;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.Account;

/**
 * 绑定手机号页面
 */
public class BindMobileFragment extends BaseFragment {
    private FrameLayout containerView;

    private Runnable onBackCallback;

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_bind_mobile";
    }

    @Override
    protected void initData() {
        // The starting step depends on the stored account; a missing account is treated as having
        // no mobile.
        Account account = AccountManager.with().getAccount();
        if (account != null && account.hasMobile()) {
            showBindMobileResult();
        } else {
            showUnBindMobile();
        }
    }

    @Override
    protected void initView(View view) {
        MaterialToolBar toolbar = findViewById(view, "bind_mobile_toolbar");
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
        containerView = findViewById(view, "bind_mobile_container");
    }

    private void showUnBindMobile() {
        BindMobile1Fragment fragment = new BindMobile1Fragment();
        // Uses containerView, so initView must have run before any show method. Each replace drops
        // the previous step with no back stack entry, and commitAllowingStateLoss avoids an
        // exception if the switch happens after state was saved.
        getChildFragmentManager().beginTransaction().replace(containerView.getId(), fragment).commitAllowingStateLoss();

        fragment.setOnBindMobileCompletedCallback(new Callback.Callable<String>() {
            @Override
            public void call(String param) {
                showBindMobileResult();
            }
        });
    }

    private void showBindMobileResult() {
        BindMobile2Fragment fragment = new BindMobile2Fragment();
        getChildFragmentManager().beginTransaction().replace(containerView.getId(), fragment).commitAllowingStateLoss();

        fragment.setOnModifyMobileCallback(new Runnable() {
            @Override
            public void run() {
                showVerifyMobile();
            }
        });
    }

    private void showVerifyMobile() {
        BindMobile3Fragment fragment = new BindMobile3Fragment();
        getChildFragmentManager().beginTransaction().replace(containerView.getId(), fragment).commitAllowingStateLoss();

        fragment.setOnModifyMobileVerifyCompletedCallback(new Runnable() {
            @Override
            public void run() {
                showModifyMobile();
            }
        });
    }

    private void showModifyMobile() {
        BindMobile4Fragment fragment = new BindMobile4Fragment();
        getChildFragmentManager().beginTransaction().replace(containerView.getId(), fragment).commitAllowingStateLoss();

        // Finishing the number change leaves the whole flow through the same callback as the
        // toolbar back arrow.
        fragment.setOnCompletedCallback(new Runnable() {
            @Override
            public void run() {
                if (onBackCallback != null) {
                    onBackCallback.run();
                }
            }
        });
    }

    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }
}
