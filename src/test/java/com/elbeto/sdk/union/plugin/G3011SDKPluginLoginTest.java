package com.elbeto.sdk.union.plugin;

import com.ixtalor.sdk.JobHarness;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.SecondaryAccountLoginResult;
import com.ixtalor.sdk.ui.agreement.PermissionsPromptDialog;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** P1 (the login chain) and P2 (the login completion), driven as the union host drives the plug-in. */
public class G3011SDKPluginLoginTest extends JobHarness {

    private G3011SDKPlugin plugin;

    @Before
    public void loadPlugin() {
        // The device has been up a while: the SDK's tap guards count from boot.
        later(1000);
        // Built with the application context; the activity is set separately.
        plugin = new G3011SDKPlugin(activity.getApplicationContext());
        plugin.setCurrentActivity(activity);
        plugin.onCreate(activity);
    }

    @Test
    public void loginChainRetriesAFailedInitAndRegistersOnce() throws Exception {
        // The SDK's option database can't be opened: init fails and the host hears why.
        File db = activity.getDatabasePath("xian_tu_option.db");
        // A directory at the database file's path makes the open fail.
        assertTrue(db.mkdirs());
        plugin.login(activity);
        settle();
        // The plug-in's prefix followed by the SDK's own reason.
        assertEquals(List.of("loginFailed 渠道SDK初始化失败->初始化SDK失败!"), plugin.getNotifications());
        // A failed init shows no privacy prompt.
        assertNull(shown(PermissionsPromptDialog.class));

        // Once it can be opened, the next login retries the init. The game thread asks twice
        // before the init is through: the SDK registers once and the login goes on once.
        assertTrue(db.delete());
        // Two logins from one background thread, both before the init has finished.
        Thread game = new Thread(() -> {
            plugin.login(activity);
            plugin.login(activity);
        });
        game.start();
        game.join();
        await(PermissionsPromptDialog.class);
        settle();
        // Exactly one prompt shows that the second login didn't start a second chain.
        assertEquals("prompts", 1, activity.getFragmentManager().getFragments().stream()
                .filter(PermissionsPromptDialog.class::isInstance).count());

        // An XT login failure reaches the host as a login failure.
        acceptPrivacyPrompt();
        // A wrong password makes the XT login fail.
        accountLogin("xtdemo01", "wrong1");
        // The second notification, after the init failure.
        waitFor("failure", () -> plugin.getNotifications().size() == 2);
        assertEquals("loginFailed 账号或密码错误", plugin.getNotifications().get(1));
    }

    @Test
    public void realNamedPlayerBecomesTheHostsUser() {
        plugin.login(activity);
        seededPlayerLogsIn();

        // Real-name result 1 → the host's sign-in check with the small account's uid and token.
        waitFor("host login", () -> !plugin.getNotifications().isEmpty());
        SecondaryAccountLoginResult sub = AccountManager.with().getSecondaryAccount();
        // The host gets the small account's uid and token, not the main account's.
        assertEquals(List.of("loginSuccess UserInfo{userId=" + sub.getUid() + ", token=" + sub.getUserPlayToken() + "}"),
                plugin.getNotifications());
        assertEquals(sub.getUid(), plugin.getCurrentUser().getUserId());
        waitFor("float button", () -> XTApiManager.with().isShowingFloatWindow());
        settle();
        // Still one notification: the float button doesn't report the login again.
        assertEquals(1, plugin.getNotifications().size());
    }

    @Test
    public void playerWithoutRealNameIsRefusedWithThePluginsReason() {
        plugin.login(activity);
        acceptPrivacyPrompt();
        // A freshly registered quick account has no real name.
        signUpOnQuickRegisterTab();

        waitFor("host told", () -> !plugin.getNotifications().isEmpty());
        settle();
        assertEquals(List.of("loginFailed 登录失败（未实名认证）"), plugin.getNotifications());
        // A refused login leaves no current user.
        assertNull(plugin.getCurrentUser());
    }
}
