package com.ixtalor.core.permissions;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions for framework fragments; below API 23 every permission counts as granted.
 */
public class PermissionHelper {

    /**
     * Stops at the first missing permission. Passing no perms gives true.
     */
    public static boolean hasPermissions(Context context, String... perms) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String perm : perms) {
            if (context.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The result comes to the fragment's onRequestPermissionsResult, which passes it to
     * onRequestPermissionsResult below.
     */
    public static void requestPermissions(Fragment fragment, int requestCode, String... perms) {
        // Below API 23 no request is made and no result ever arrives. hasPermissions already
        // reports true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fragment.requestPermissions(perms, requestCode);
        }
    }

    /**
     * Splits the result into granted and denied. A full grant runs the receiver's
     * @PermissionGranted(requestCode) methods; only a receiver without such a method hears it through
     * onPermissionsGranted, so the granted action runs once. Otherwise the PermissionCallbacks
     * methods get the non-empty granted and denied lists.
     */
    public static void onRequestPermissionsResult(Object receiver, int requestCode, String[] perms, int[] results) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        // perms and results are paired by index. A cancelled request may give both empty, which
        // reaches no callback.
        for (int i = 0; i < perms.length; i++) {
            (results[i] == PackageManager.PERMISSION_GRANTED ? granted : denied).add(perms[i]);
        }
        if (!granted.isEmpty() && denied.isEmpty() && runGrantedMethods(receiver, requestCode)) {
            return;
        }
        if (receiver instanceof PermissionCallbacks) {
            if (!granted.isEmpty()) {
                ((PermissionCallbacks) receiver).onPermissionsGranted(requestCode, granted);
            }
            if (!denied.isEmpty()) {
                ((PermissionCallbacks) receiver).onPermissionsDenied(requestCode, denied);
            }
        }
    }

    private static boolean runGrantedMethods(Object receiver, int requestCode) {
        boolean ran = false;
        // getDeclaredMethods covers the receiver's own class, private methods included, but not
        // inherited ones.
        for (Method method : receiver.getClass().getDeclaredMethods()) {
            PermissionGranted annotation = method.getAnnotation(PermissionGranted.class);
            if (annotation != null && annotation.value() == requestCode) {
                try {
                    method.setAccessible(true);
                    // Every parameter gets null. A primitive parameter makes invoke throw
                    // IllegalArgumentException.
                    method.invoke(receiver, new Object[method.getParameterTypes().length]);
                } catch (ReflectiveOperationException e) {
                    // An exception thrown inside the method arrives wrapped in
                    // InvocationTargetException and is rethrown unchecked.
                    throw new RuntimeException(e);
                }
                ran = true;
            }
        }
        return ran;
    }

    /**
     * True when a denied permission may no longer be asked for ("don't ask again").
     */
    public static boolean somePermissionPermanentlyDenied(Fragment fragment, List<String> perms) {
        for (String perm : perms) {
            // This is also false before the first request, so pass only permissions that were just
            // denied.
            if (!fragment.shouldShowRequestPermissionRationale(perm)) {
                return true;
            }
        }
        return false;
    }
}
