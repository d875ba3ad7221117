package com.ixtalor.core.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.ixtalor.core.provider.ApplicationWrapper;

import java.net.NetworkInterface;

public class DeviceHelper {

    /**
     * The ANDROID_ID of this app on this device; "" when there is none.
     */
    public static String getDeviceId() {
        // Goes through context(), so ApplicationWrapper must already be attached.
        String id = Settings.Secure.getString(ApplicationWrapper.context().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    /**
     * Maker, model and Android version, e.g. "Google Pixel 7 Android 14".
     */
    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }

    /**
     * The Wi-Fi MAC address; the platform's stand-in 02:00:00:00:00:00 when it is hidden.
     */
    public static String getMacAddress() {
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] address = wlan != null ? wlan.getHardwareAddress() : null;
            if (address != null && address.length > 0) {
                StringBuilder builder = new StringBuilder();
                // %02x prints a byte unsigned, e.g. -1 as "ff", and the bytes are joined with ':'.
                for (byte b : address) builder.append(builder.length() > 0 ? ":" : "").append(String.format("%02x", b));
                return builder.toString();
            }
        } catch (Exception ignored) {
        }
        // No wlan0, no address and any exception all end here.
        return "02:00:00:00:00:00";
    }

    /**
     * Opens this app's page in the system settings.
     */
    public static void startCurrentApplicationSettingActivity(Activity activity) {
        // Started from the activity, so no new-task flag is needed.
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }
}
