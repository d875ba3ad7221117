package com.ixtalor.sdk.pay;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.ixtalor.sdk.JobHarness;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.data.OrderBody;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.ui.goods.GamePropsBuyActivity;
import com.ixtalor.sdk.ui.payment.PayCompletedAlertDialog;
import com.ixtalor.sdk.ui.payment.SecurityPayCodeDialog;
import com.ixtalor.sdk.ui.payment.WebPayActivity;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The pay tests start here: the seeded player logs in and the game asks to buy something. */
public abstract class PayHarness extends JobHarness {

    /** What the game's recharge callback heard. */
    protected final List<Integer> paid = new ArrayList<>();
    protected GamePropsBuyActivity buy;

    /** The game's recharge call, then the order screen it opens. */
    protected GamePropsBuyActivity openOrder(double price, String due) {
        // Logs in only once per test, so a second order reuses the session and paid keeps earlier
        // results.
        if (!AccountManager.with().isAuthToken()) loginAsSeededPlayer();
        destroyFinished();
        // Each callback result is appended: 1 for paid, 0 for failed in these tests.
        XTApiManager.with().recharge(order(price), paid::add);
        buy = startedActivity(activity, GamePropsBuyActivity.class);
        awaitDue(due);
        return buy;
    }

    /** Waits for the order screen to show the amount due once the deductions are in. */
    protected void awaitDue(String due) {
        // The amount changes as each deduction loads. settle lets work queued after the last
        // change finish.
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

    /** The page reports a paid result and the player confirms it. */
    protected static void pageReportsPaid(WebPayActivity page) {
        // Code 1 is the page's paid result. payResConfirm is the player's tap after it.
        pageBridge(page).payRes("{\"code\":1,\"msg\":\"支付成功\"}");
        pageBridge(page).payResConfirm();
    }

    /** Waits for the pay page the caller starts and builds it. */
    protected WebPayActivity awaitPayPage(Activity caller) {
        // peek leaves the intent in place for startedActivity to take.
        waitFor("the pay page", () -> shadowOf(caller).peekNextStartedActivity() != null);
        return startedActivity(caller, WebPayActivity.class);
    }

    protected static void back(Activity screen) {
        // An Activity acts on back at key up, and only after it has seen the key down.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** A player's pause between taps: the single-click guards ignore taps within 500 ms. */
    protected static void pause() {
        // 1000 ms is twice the 500 ms guard window.
        later(1000);
    }

    /** Taps the pay-completed dialog's button and returns its title. */
    protected String completedDialog() {
        PayCompletedAlertDialog dialog = await(buy, PayCompletedAlertDialog.class);
        String title = text(dialog, "pay_completed_title");
        click(dialog, "pay_completed_button");
        // Only the dialog's button closes the order screen. Callers read the title before it is
        // gone.
        waitFor("the screen to close", buy::isFinishing);
        return title;
    }

    protected static OrderBody order(double price) {
        OrderBody body = new OrderBody();
        // Only the price varies between tests. The due amounts show it with one decimal, e.g.
        // ￥40.0.
        body.setCpNumber("CP-7");
        body.setProductName("元宝");
        body.setProductDesc("60元宝");
        body.setProductPrice(price);
        return body;
    }
}
