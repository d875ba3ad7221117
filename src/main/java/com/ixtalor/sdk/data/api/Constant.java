package com.ixtalor.sdk.data.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ixtalor.core.provider.ApplicationWrapper;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.core.util.ToastHelper;

/**
 * Broadcast actions, the 3011 app deep link and checks for installed pay apps.
 */
public class Constant {
    /**
     * Deep link into the 3011 app; %s is the page. It already holds a query string, so callers
     * append further parameters with "&".
     */
    private static final String APP_AUTH_URL = "xt3011://gameapp?page=%s";

    /**
     * Local broadcast action: the package name followed by the suffix, e.g. ".AuthLogoutEvent".
     */
    public static String getAction(Context context, String suffix) {
        // For a package "a.b" and suffix ".AuthLogoutEvent" this gives "a.b.AuthLogoutEvent", so
        // two apps using the SDK don't share actions.
        return context.getPackageName() + suffix;
    }

    public static String getAppAuthUrl() {
        return APP_AUTH_URL;
    }

    /**
     * Opens the url in the 3011 app; without the app a toast asks the user to download it.
     */
    public static void start3011APP(Activity activity, String url) {
        try {
            // A custom-scheme link with no handler throws ActivityNotFoundException.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            ToastHelper.show(activity, ResHelper.getString(activity, "xt_string_down_3011_app"));
        }
    }

    public static boolean isAliPayInstalled() {
        // From Android 11, a package not declared in the manifest's queries looks uninstalled, and
        // this returns false.
        return isInstalled("com.eg.android.AlipayGphone");
    }

    public static boolean isWeChatInstalled() {
        return isInstalled("com.tencent.mm");
    }

    private static boolean isInstalled(String packageName) {
        try {
            // Flags 0: only whether the package exists matters.
            ApplicationWrapper.context().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
