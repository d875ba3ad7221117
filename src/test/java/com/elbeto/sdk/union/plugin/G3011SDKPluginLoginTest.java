package com.elbeto.sdk.union.plugin;

import android.os.Looper;

import com.ixtalor.sdk.JobHarness;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.SecondaryAccountLoginResult;
import com.ixtalor.sdk.ui.agreement.PermissionsPromptDialog;
import com.ixtalor.sdk.ui.auth.AccountLoginFragment;
import com.ixtalor.sdk.ui.auth.AuthSwitcherDialog;
import com.ixtalor.sdk.ui.auth.QuickLoginFragment;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** P1 (the login chain) and P2 (the login completion), driven as the union host drives the plug-in. */
public class G3011SDKPluginLoginTest extends JobHarness {

    private G3011SDKPlugin plugin;

    @Before
    public void loadPlugin() {
        // The device has been up a while: the SDK's tap guards count from boot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        plugin = new G3011SDKPlugin(activity.getApplicationContext());
        plugin.setCurrentActivity(activity);
        plugin.onCreate(activity);
    }

    @Test
    public void loginChainRetriesAFailedInitAndRegistersOnce() throws Exception {
        // The SDK's option database can't be opened: init fails and the host hears why.
        File db = activity.getDatabasePath("xian_tu_option.db");
        assertTrue(db.mkdirs());
        plugin.login(activity);
        settle();
        assertEquals(List.of("loginFailed 渠道SDK初始化失败->初始化SDK失败!"), plugin.getNotifications());
        assertNull(shown(PermissionsPromptDialog.class));

        // Once it can be opened, the next login retries the init. The game thread asks twice
        // before the init is through: the SDK registers once and the login goes on once.
        assertTrue(db.delete());
        Thread game = new Thread(() -> {
            plugin.login(activity);
            plugin.login(activity);
        });
        game.start();
        game.join();
        await(PermissionsPromptDialog.class);
        settle();
        assertEquals("prompts", 1, activity.getFragmentManager().getFragments().stream()
                .filter(PermissionsPromptDialog.class::isInstance).count());

        // An XT login failure reaches the host as a login failure.
        grantPromptPermissions();
        click(shown(PermissionsPromptDialog.class), "xt_permissions_prompt_confirm");
        click(await(AuthSwitcherDialog.class), "xt_account_login");
        AccountLoginFragment page = await(AccountLoginFragment.class);
        type(page, "xt_edit_account", "xtdemo01");
        type(page, "xt_edit_password", "wrong1");
        click(page, "xt_tv_login");
        waitFor("failure", () -> plugin.getNotifications().size() == 2);
        assertEquals("loginFailed 账号或密码错误", plugin.getNotifications().get(1));
    }

    @Test
    public void realNamedPlayerBecomesTheHostsUser() {
        plugin.login(activity);
        PermissionsPromptDialog prompt = await(PermissionsPromptDialog.class);
        grantPromptPermissions();
        click(prompt, "xt_permissions_prompt_confirm");
        click(await(AuthSwitcherDialog.class), "xt_account_login");
        AccountLoginFragment page = await(AccountLoginFragment.class);
        type(page, "xt_edit_account", "xtdemo01");
        type(page, "xt_edit_password", "demo1234");
        click(page, "xt_tv_login");

        // Real-name result 1 → the host's sign-in check with the small account's uid and token.
        waitFor("host login", () -> !plugin.getNotifications().isEmpty());
        SecondaryAccountLoginResult sub = AccountManager.with().getSecondaryAccount();
        assertEquals(List.of("loginSuccess UserInfo{userId=" + sub.getUid() + ", token=" + sub.getUserPlayToken() + "}"),
                plugin.getNotifications());
        assertEquals(sub.getUid(), plugin.getCurrentUser().getUserId());
        waitFor("float button", () -> XTApiManager.with().isShowingFloatWindow());
        settle();
        assertEquals(1, plugin.getNotifications().size());
    }

    @Test
    public void playerWithoutRealNameIsRefusedWithThePluginsReason() {
        plugin.login(activity);
        PermissionsPromptDialog prompt = await(PermissionsPromptDialog.class);
        grantPromptPermissions();
        click(prompt, "xt_permissions_prompt_confirm");
        click(await(AuthSwitcherDialog.class), "xt_quick_register");
        QuickLoginFragment page = await(QuickLoginFragment.class);
        waitFor("generated name", () -> !text(page, "xt_edit_account").isEmpty());
        type(page, "xt_edit_password", "abc12345");
        click(page, "xt_tv_register");

        waitFor("host told", () -> !plugin.getNotifications().isEmpty());
        settle();
        assertEquals(List.of("loginFailed 登录失败（未实名认证）"), plugin.getNotifications());
        assertNull(plugin.getCurrentUser());
    }
}
