package com.ixtalor.core.provider;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.ixtalor.core.image.ImageOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Declared in the manifest, so the system creates it before any activity: from then on the
 * application context and the live activities are known. register(Activity) does the same where
 * no provider is started.
 */
public class ApplicationWrapper extends ContentProvider {
    /**
     * Written by the lifecycle callbacks. Copy-on-write lets other threads copy it without
     * locking.
     */
    private static final List<Activity> activities = new CopyOnWriteArrayList<>();
    private static volatile Application application;
    private static volatile Activity resumedActivity;

    private static final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // The contains check stops an activity added by register() from being added again when
            // its created callback follows.
            if (!activities.contains(activity)) activities.add(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            resumedActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Cleared only if the pausing activity is still the resumed one, so an older pause
            // never clears a newer activity.
            if (resumedActivity == activity) resumedActivity = null;
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            activities.remove(activity);
            if (resumedActivity == activity) resumedActivity = null;
        }
    };

    /**
     * Captures the application and starts tracking its activities. A process has one application;
     * only test runs bring a new one, which then starts with nothing tracked.
     */
    private static synchronized void attach(Context context) {
        Application app = (Application) context.getApplicationContext();
        // Repeated calls with the same application do nothing, so the callbacks are registered
        // only once.
        if (application == app) return;
        activities.clear();
        resumedActivity = null;
        application = app;
        app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /**
     * Tracks the activity from now on, for the case the provider was not started.
     */
    public static void register(Activity activity) {
        attach(activity);
        // The activity's created callback fired before the callbacks existed. It is added by hand
        // here and taken as resumed.
        lifecycleCallbacks.onActivityCreated(activity, null);
        resumedActivity = activity;
    }

    /**
     * The resumed activity when there is one, so activities can be started from it; else the
     * application.
     */
    public static Context context() {
        Activity activity = resumedActivity;
        // Null only before attach has run.
        return activity != null ? activity : application;
    }

    public static List<Activity> getActivitiesByApplication() {
        // A snapshot; later changes to the tracked activities do not show in it.
        return new ArrayList<>(activities);
    }

    public static ImageOptions getImageDefaultOption() {
        return new ImageOptions();
    }

    @Override
    public boolean onCreate() {
        // getContext is set by the time onCreate runs. Returning true marks the provider as
        // loaded.
        attach(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // This provider serves no data; it exists so its onCreate runs early.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
