package com.ixtalor.sdk.ui.auth;

/**
 * Login methods. The order matches the login dialog tabs, and name() is what gets stored.
 */
public enum AuthType {
    /**
     * Renaming a constant orphans the values stored under its old name.
     */
    MOBILE, ACCOUNT, QUICK, APP_AUTH
}
