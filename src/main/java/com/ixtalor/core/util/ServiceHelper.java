package com.ixtalor.core.util;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.ixtalor.core.provider.ApplicationWrapper;

/**
 * Binds services of this app on the application context, so bindings outlive any activity.
 */
public class ServiceHelper {

    private static Context appContext() {
        return ApplicationWrapper.context().getApplicationContext();
    }

    public static void bindService(Class<? extends Service> service, ServiceConnection connection, int flags) {
        // The intent names the class directly, so only that service in this app is bound.
        appContext().bindService(new Intent(appContext(), service), connection, flags);
    }

    /**
     * Does nothing when the connection is not bound.
     */
    public static void unbindService(ServiceConnection connection) {
        try {
            appContext().unbindService(connection);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Whether the service is running; from Android 8 the platform lists only this app's services.
     */
    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Class<?> service) {
        ActivityManager manager = (ActivityManager) appContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, with no cap.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Only the class name is compared, not the package that runs the service.
            if (info.service.getClassName().equals(service.getName())) return true;
        }
        return false;
    }
}
