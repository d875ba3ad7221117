/*
 * Stores and reads strings and booleans in one private SharedPreferences file of the application
 * context, through a single shared instance. Writes use apply, so reads see them at once while the
 * disk write happens asynchronously.
 */
package com.ixtalor.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtalor.core.provider.ApplicationWrapper;

/**
 * The SDK's one preferences file. Missing keys read as false and "".
 */
public class PreferencesHelper {
    private static final PreferencesHelper instance = new PreferencesHelper();

    public static PreferencesHelper getDefault() {
        return instance;
    }

    /**
     * The file is looked up on every call rather than held. The platform caches the object per
     * file name, so each call reaches the same file.
     */
    private SharedPreferences preferences() {
        return ApplicationWrapper.context().getSharedPreferences("xian_tu_preferences", Context.MODE_PRIVATE);
    }

    public void put(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public void put(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences().getBoolean(key, defValue);
    }

    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defValue) {
        return preferences().getString(key, defValue);
    }

    public void remove(String key) {
        preferences().edit().remove(key).apply();
    }
}
