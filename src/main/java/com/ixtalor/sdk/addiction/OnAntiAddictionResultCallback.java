package com.ixtalor.sdk.addiction;

import android.app.Activity;

/**
 * Receives the polled state and requests for the real-name dialog from the provider.
 */
public interface OnAntiAddictionResultCallback {
    void onlineTimeState(int state);

    void showRealNameAlertDialog(Activity activity, boolean isHint, boolean isTouristTimeout, boolean isPermission);
}
