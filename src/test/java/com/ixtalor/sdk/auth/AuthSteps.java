package com.ixtalor.sdk.auth;

import android.app.Fragment;

import com.ixtalor.sdk.JobHarness;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.ui.auth.AuthSwitcherDialog;

import org.junit.Before;

/** Steps the login jobs share, on top of the job harness. */
abstract class AuthSteps extends JobHarness {

    /** A device has been up a while: the tap guards (ViewHelper.setSingleClick) count from boot. */
    @Before
    public void deviceUp() {
        // 1000 ms puts the clock past the 500 ms window, so a test's first tap is not ignored.
        later(1000);
    }

    /** A fresh recorder of what the game hears. */
    protected static Heard heard() {
        // An anonymous subclass is needed here: Heard's default constructor is protected, and this
        // class is in another package.
        return new Heard() {
        };
    }

    /** Register, the game asks to log in, the player accepts the prompt; the login dialog shows. */
    protected AuthSwitcherDialog openLoginDialog(Heard heard) {
        XTApiManager.with().login(heard);
        acceptPrivacyPrompt();
        return await(AuthSwitcherDialog.class);
    }

    /** Taps a tab of the shown login dialog and waits for its page. */
    protected <F extends Fragment> F tab(String tabId, Class<F> page) {
        click(await(AuthSwitcherDialog.class), tabId);
        // Waits only for the page to be shown, not for its view.
        waitFor(page.getSimpleName(), () -> shown(page) != null);
        return shown(page);
    }
}
