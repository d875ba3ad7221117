package com.ixtalor.core.permissions;

import java.util.List;

/**
 * Receives the split result of a permission request from PermissionHelper.
 */
public interface PermissionCallbacks {

    /**
     * Called only with a non-empty list holding just the granted permissions.
     */
    void onPermissionsGranted(int requestCode, List<String> perms);

    void onPermissionsDenied(int requestCode, List<String> perms);
}
