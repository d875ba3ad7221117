package com.ixtalor.sdk.ui.menu.callback;

/**
 * Asks the menu to query its tab badges again.
 */
public interface OnMenuRefreshCallback {
    /**
     * No badge values are passed; the menu fetches them itself.
     */
    void onMenuRefreshBadge();
}
