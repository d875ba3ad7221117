package com.ixtalor.sdk.menu;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtalor.sdk.JobHarness;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.ui.account.AccountFragment;
import com.ixtalor.sdk.ui.agreement.PermissionsPromptDialog;
import com.ixtalor.sdk.ui.auth.AuthSwitcherDialog;
import com.ixtalor.sdk.ui.auth.QuickLoginFragment;
import com.ixtalor.sdk.ui.common.FloatingView;
import com.ixtalor.sdk.ui.menu.MenuFragment;

import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The menu jobs start from a logged-in player who taps the float button. */
public abstract class MenuHarness extends JobHarness {

    /** Taps the float button the SDK shows after login and waits for the account tab. */
    protected AccountFragment openMenu() {
        WindowManager manager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        FloatingView ball = null;
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews()) {
            if (ball == null) ball = find(root, FloatingView.class);
        }
        if (ball == null || !ball.isShown()) fail("no float button shown");
        ball.performClick();
        await(MenuFragment.class);
        return await(AccountFragment.class);
    }

    protected static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** A shown screen of that class whose argument {@code key} is {@code value}, e.g. one page of a pager. */
    protected <F extends Fragment> F page(Class<F> type, String key, String value) {
        List<F> found = new ArrayList<>();
        waitFor(type.getSimpleName() + " " + value, () -> {
            found.clear();
            collect(activity.getFragmentManager(), type, key, value, found);
            return !found.isEmpty();
        });
        return found.get(0);
    }

    private static <F extends Fragment> void collect(FragmentManager manager, Class<F> type, String key, String value, List<F> out) {
        for (Fragment fragment : new ArrayList<>(manager.getFragments())) {
            if (!fragment.isAdded()) continue;
            if (type.isInstance(fragment) && fragment.getView() != null && fragment.getArguments() != null
                    && value.equals(fragment.getArguments().getString(key))) out.add(type.cast(fragment));
            collect(fragment.getChildFragmentManager(), type, key, value, out);
        }
    }

    /** Taps an entry of the account tab and waits for the screen it opens. */
    protected <F extends Fragment> F entry(AccountFragment account, String id, Class<F> screen) {
        click(account, id);
        return await(screen);
    }

    /** Taps the back arrow of a screen's toolbar. */
    protected static void back(Fragment screen, String toolbarId) {
        find(view(screen, toolbarId), ImageButton.class).performClick();
    }

    /** The shown row of a list at this position, once the list has it. */
    protected View row(ListView list, int position) {
        waitFor("row " + position, () -> list.getChildCount() > position - list.getFirstVisiblePosition());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    protected static String text(View root, String id) {
        return ((TextView) view(root, id)).getText().toString();
    }

    protected void tapRow(ListView list, int position) {
        list.performItemClick(row(list, position), position, position);
    }

    /** The player pulls a list up past its end, which asks for the next page. */
    protected static void pullUp(View springView) {
        long t = SystemClock.uptimeMillis();
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 2000}, {MotionEvent.ACTION_MOVE, 1900},
                {MotionEvent.ACTION_MOVE, 0}, {MotionEvent.ACTION_UP, 0}}) {
            MotionEvent event = MotionEvent.obtain(t, t, step[0], 10, step[1], 0);
            springView.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** Taps a button that ignores a second tap within 500 ms, as a player would after a moment. */
    protected static void tap(Fragment screen, String id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        click(screen, id);
    }

    protected void awaitToast(String text) {
        waitFor("toast " + text, () -> text.equals(toast()));
    }

    /** Job 7 as a player runs it: a new account from the quick-register tab, logged in. */
    protected Heard quickRegister() {
        Heard heard = register();
        XTApiManager.with().login(heard);
        PermissionsPromptDialog prompt = await(PermissionsPromptDialog.class);
        grantPromptPermissions();
        click(prompt, "xt_permissions_prompt_confirm");
        click(await(AuthSwitcherDialog.class), "xt_quick_register");
        QuickLoginFragment tab = await(QuickLoginFragment.class);
        waitFor("generated name", () -> !text(tab, "xt_edit_account").isEmpty());
        type(tab, "xt_edit_password", "pass1234");
        click(tab, "xt_tv_register");
        waitFor("login", () -> heard.has("authSuccess"));
        settle();
        return heard;
    }

    /** Posts a form to the stand-in as the SDK posts it. */
    protected static JSONObject post(String url, String... pairs) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.toString().getBytes(UTF_8));
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), UTF_8));
    }
}
