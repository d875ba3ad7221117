package com.ixtalor.sdk.auth;

import android.app.Fragment;
import android.os.Looper;

import com.ixtalor.sdk.JobHarness;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.ui.agreement.PermissionsPromptDialog;
import com.ixtalor.sdk.ui.auth.AccountLoginFragment;
import com.ixtalor.sdk.ui.auth.AuthSwitcherDialog;

import org.json.JSONObject;
import org.junit.Before;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

/** Steps the login jobs share, on top of the job harness. */
abstract class AuthSteps extends JobHarness {

    /** A device has been up a while: the tap guards (ViewHelper.setSingleClick) count from boot. */
    @Before
    public void deviceUp() {
        later(1000);
    }

    /** A fresh recorder of what the game hears. */
    protected static Heard heard() {
        return new Heard() {
        };
    }

    /** Jobs 1, 3, 4: register, the game asks to log in, the player accepts the prompt; the login dialog shows. */
    protected AuthSwitcherDialog openLoginDialog(Heard heard) {
        XTApiManager.with().login(heard);
        PermissionsPromptDialog prompt = await(PermissionsPromptDialog.class);
        grantPromptPermissions();
        click(prompt, "xt_permissions_prompt_confirm");
        return await(AuthSwitcherDialog.class);
    }

    /** Taps a tab of the shown login dialog and waits for its page. */
    protected <F extends Fragment> F tab(String tabId, Class<F> page) {
        click(await(AuthSwitcherDialog.class), tabId);
        waitFor(page.getSimpleName(), () -> shown(page) != null);
        return shown(page);
    }

    /** Types into the account tab and taps 登录. */
    protected void accountLogin(String account, String password) {
        AccountLoginFragment page = tab("xt_account_login", AccountLoginFragment.class);
        type(page, "xt_edit_account", account);
        type(page, "xt_edit_password", password);
        click(page, "xt_tv_login");
    }

    /** Moves the main looper's clock on, running what falls due (timers, the 3 s auto login, tap guards). */
    protected static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, millis)));
    }

    /** A form post straight to the stand-in, as another client of the platform (the 3011 app, the menu) makes it. */
    protected JSONObject post(String path, String... keysAndValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (form.length() > 0) form.append('&');
            form.append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], UTF_8));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.toString().getBytes(UTF_8));
        }
        return new JSONObject(new String(conn.getInputStream().readAllBytes(), UTF_8));
    }
}
