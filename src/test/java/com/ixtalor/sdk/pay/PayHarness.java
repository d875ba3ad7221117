package com.ixtalor.sdk.pay;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixtalor.core.util.ResHelper;
import com.ixtalor.sdk.JobHarness;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.data.OrderBody;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.ui.goods.GamePropsBuyActivity;
import com.ixtalor.sdk.ui.payment.PayCompletedAlertDialog;
import com.ixtalor.sdk.ui.payment.SecurityPayCodeDialog;
import com.ixtalor.sdk.ui.payment.WebPayActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 22–27 and 45 start here: the seeded player logs in and the game asks to buy something. */
public abstract class PayHarness extends JobHarness {

    /** What the game's recharge callback heard. */
    protected final List<Integer> paid = new ArrayList<>();
    protected GamePropsBuyActivity buy;
    private final List<ActivityController<?>> started = new ArrayList<>();

    /** Job 22's start: the game's recharge call, then the order screen it opens. */
    protected GamePropsBuyActivity openOrder(double price, String due) {
        if (!AccountManager.with().isAuthToken()) loginAsSeededPlayer();
        destroyFinished();
        XTApiManager.with().recharge(order(price), paid::add);
        buy = startedActivity(activity, GamePropsBuyActivity.class);
        awaitDue(due);
        return buy;
    }

    /** Waits for the order screen to show the amount due once the deductions are in. */
    protected void awaitDue(String due) {
        waitFor("the amount due " + due, () -> text(buy, "xt_tv_pay_amount").equals(due));
        settle();
    }

    /** 支付 on the order screen, then the security pay code in the dialog it opens. */
    protected void payWithCode(String code) {
        view(buy, "xt_tv_pay").performClick();
        SecurityPayCodeDialog dialog = await(buy, SecurityPayCodeDialog.class);
        type(dialog, "xt_custom_pwd_input", code);
        click(dialog, "xt_tv_submit");
    }

    /** Installs a pay app, so the SDK takes its pay page instead of a QR code. */
    protected static void installApp(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The HTML the pay page loaded. */
    protected static String pageHtml(WebPayActivity page) {
        WebView web = view(page, "xt_pay_web_view");
        return shadowOf(web).getLastLoadData().data;
    }

    /** The page script's {@code android} object, for calling {@code payRes} as the page would. */
    protected static WebPayActivity.JavaScriptInterface pageBridge(WebPayActivity page) {
        WebView web = view(page, "xt_pay_web_view");
        return (WebPayActivity.JavaScriptInterface) shadowOf(web).getJavascriptInterface("android");
    }

    protected static void back(Activity screen) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** A player's pause between taps: the single-click guards ignore taps within 500 ms. */
    protected static void pause() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps the pay-completed dialog's button and returns its title. */
    protected String completedDialog() {
        PayCompletedAlertDialog dialog = await(buy, PayCompletedAlertDialog.class);
        String title = text(dialog, "pay_completed_title");
        click(dialog, "pay_completed_button");
        waitFor("the screen to close", buy::isFinishing);
        return title;
    }

    protected static OrderBody order(double price) {
        OrderBody body = new OrderBody();
        body.setCpNumber("CP-7");
        body.setProductName("元宝");
        body.setProductDesc("60元宝");
        body.setProductPrice(price);
        return body;
    }

    /** The activity the caller started, built as the system would build it. */
    protected <A extends Activity> A startedActivity(Activity caller, Class<A> type) {
        Intent intent = shadowOf(caller).getNextStartedActivity();
        if (intent == null) fail("no activity started");
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** The system destroys finished activities soon after; Robolectric leaves that to the test. */
    protected void destroyFinished() {
        for (ActivityController<?> controller : new ArrayList<>(started)) {
            if (!controller.get().isFinishing()) continue;
            controller.pause().stop().destroy();
            started.remove(controller);
        }
    }

    protected static <V extends View> V view(Activity screen, String id) {
        V view = screen.findViewById(ResHelper.getId(screen, id));
        if (view == null) fail("no view " + id);
        return view;
    }

    protected static String text(Activity screen, String id) {
        return ((TextView) view(screen, id)).getText().toString();
    }

    /** Waits for a dialog or screen of that class to show in the given activity. */
    protected <F extends Fragment> F await(Activity host, Class<F> type) {
        waitFor(type.getSimpleName(), () -> {
            F found = find(host.getFragmentManager(), type);
            return found != null && found.getView() != null;
        });
        return find(host.getFragmentManager(), type);
    }

    protected static <F extends Fragment> F find(FragmentManager manager, Class<F> type) {
        for (Fragment fragment : new ArrayList<>(manager.getFragments())) {
            if (type.isInstance(fragment) && fragment.isAdded() && !fragment.isHidden()) return type.cast(fragment);
        }
        return null;
    }
}
