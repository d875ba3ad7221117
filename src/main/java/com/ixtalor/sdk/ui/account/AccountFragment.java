/*
 * The account screen. initView fills the header from AccountManager, wires the nickname dialog,
 * and binds every id in ENTRY_IDS to one click handler that builds the matching screen and shows
 * it in an overlay container. It also keeps a per-account auto-login flag in the default
 * preferences. All entries share a single FrameLayout overlay: showOverlay replaces its child
 * fragment and makes it visible, and closeOverlay, given to every screen, empties and hides it, so
 * only one entry screen is shown at a time.
 */
package com.ixtalor.sdk.ui.account;

import android.app.Fragment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.image.ImageManagerImpl;
import com.ixtalor.core.provider.ApplicationWrapper;
import com.ixtalor.core.util.PreferencesHelper;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.Account;
import com.ixtalor.sdk.ui.gift.GiftCenterFragment;
import com.ixtalor.sdk.ui.order.OrderListFragment;
import com.ixtalor.sdk.ui.ticket.TicketListFragment;
import com.ixtalor.sdk.ui.wallet.WalletFragment;

/**
 * 账户: the stored account, the auto-login switch and the entries of the account screens, which
 * open in the overlay container and leave it through their back callback.
 */
public class AccountFragment extends BaseFragment {
    /**
     * Every id must exist in xt_fragment_account, because initView calls setOnClickListener on
     * each lookup result. An id added here without its own case in createEntryFragment opens the
     * small-account list.
     */
    private static final String[] ENTRY_IDS = {"xt_ll_wallet_over", "xt_ll_order_over",
            "xt_ll_gift_over", "xt_ll_ticket_over", "xt_rl_update_password", "xt_rl_binding_phone",
            "xt_rl_trumpet_manage", "xt_iv_change_sub_account", "xt_rl_verified",
            "xt_rl_set_level2_password"};

    private FrameLayout containerView;
    private TextView nicknameView;

    /** Clears and hides the overlay; every opened screen gets it as its back callback. */
    private final Runnable closeOverlay = new Runnable() {
        @Override
        public void run() {
            containerView.removeAllViews();
            containerView.setVisibility(View.GONE);
        }
    };

    /**
     * A new fragment is built on every click, so reopening an entry always starts from fresh
     * state.
     */
    private Fragment createEntryFragment(String id) {
        switch (id) {
            case "xt_ll_wallet_over":
                WalletFragment wallet = new WalletFragment();
                wallet.setOnBackCallback(closeOverlay);
                return wallet;
            case "xt_ll_order_over":
                OrderListFragment orders = new OrderListFragment();
                orders.setOnBackCallback(closeOverlay);
                return orders;
            case "xt_ll_gift_over":
                GiftCenterFragment gifts = new GiftCenterFragment();
                gifts.setOnBackCallback(closeOverlay);
                return gifts;
            case "xt_ll_ticket_over":
                TicketListFragment tickets = new TicketListFragment();
                tickets.setOnBackCallback(closeOverlay);
                return tickets;
            case "xt_rl_update_password":
                ModifyPasswordFragment password = new ModifyPasswordFragment();
                password.setOnBackCallback(closeOverlay);
                return password;
            case "xt_rl_binding_phone":
                BindMobileFragment mobile = new BindMobileFragment();
                mobile.setOnBackCallback(closeOverlay);
                return mobile;
            case "xt_rl_verified":
                RealNameAuthFragment realName = new RealNameAuthFragment();
                realName.setOnBackCallback(closeOverlay);
                return realName;
            case "xt_rl_set_level2_password":
                SettingSecurityCodeFragment securityCode = new SettingSecurityCodeFragment();
                securityCode.setOnBackCallback(closeOverlay);
                // A new or changed security code ends the flow.
                securityCode.setOnSecurityCodeChangedCallback(closeOverlay);
                return securityCode;
            default:
                // xt_rl_trumpet_manage (小号管理) and xt_iv_change_sub_account
                SecondaryAccountListFragment secondary = new SecondaryAccountListFragment();
                secondary.setOnBackCallback(closeOverlay);
                return secondary;
        }
    }

    private void showOverlay(Fragment fragment) {
        // removeAllViews clears views left over from the previous screen, and replace swaps out
        // any fragment still attached to the container. commitAllowingStateLoss still opens the
        // screen if the click arrives after the state was saved, but then the transaction is not
        // saved.
        containerView.removeAllViews();
        containerView.setVisibility(View.VISIBLE);
        getChildFragmentManager().beginTransaction().replace(containerView.getId(), fragment).commitAllowingStateLoss();
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_account";
    }

    @Override
    protected void initView(View rootView) {
        containerView = findViewById(rootView, "account_container");
        nicknameView = findViewById(rootView, "xt_tv_nick_name");
        nicknameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ModifyNickNameDialog dialog = new ModifyNickNameDialog();
                // The header text changes only when the dialog calls back with the new nickname.
                dialog.setOnCompletedCallback(new Callback.Callable<String>() {
                    @Override
                    public void call(String nickname) {
                        nicknameView.setText(nickname);
                    }
                });
                dialog.showDialog(getChildFragmentManager());
            }
        });
        // id is final per iteration, so each listener captures its own entry id.
        for (final String id : ENTRY_IDS) {
            findViewById(rootView, id).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOverlay(createEntryFragment(id));
                }
            });
        }

        AccountManager accountManager = AccountManager.with();
        // The account is used without a null check, so this screen needs a stored account; a null
        // account throws on the next line.
        Account account = accountManager.getAccount();
        ((TextView) findViewById(rootView, "xt_tv_username")).setText(account.getUsername());
        nicknameView.setText(account.getNickname());
        ((TextView) findViewById(rootView, "xt_tv_sub_account")).setText(accountManager.getSecondaryAccountNickname());
        ImageManagerImpl.with().bind(findViewById(rootView, "xt_iv_head_icon"),
                accountManager.getAvatar(), ApplicationWrapper.getImageDefaultOption());
        ((TextView) findViewById(rootView, "xt_tv_version")).setText(XTApiManager.with().getVersion());

        // Auto-login switch of this account, on unless turned off here.
        final String key = String.valueOf(account.getId());
        // The preference key is the account id as text; for example, id 1024 is stored under
        // "1024".
        CompoundButton autoLogin = findViewById(rootView, "xt_sw_auto_login");
        autoLogin.setChecked(PreferencesHelper.getDefault().getBoolean(key, true));
        // The listener is attached after setChecked, so loading the stored value does not write it
        // back. Every later toggle is saved at once.
        autoLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferencesHelper.getDefault().put(key, isChecked);
            }
        });
    }
}
