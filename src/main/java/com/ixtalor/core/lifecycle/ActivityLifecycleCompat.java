/*
 * Gives a subclass lifecycle hooks for one activity without changing that activity's class. The
 * constructor finds the activity in the context's wrapper chain and registers with its
 * application, whose callbacks fire for every activity, so each callback compares by identity and
 * forwards only that activity's events. The object is itself a Context that delegates to the given
 * one.
 */
package com.ixtalor.core.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;

/**
 * Bound to the activity behind the given context: forwards only that activity's lifecycle to the
 * hooks below, and stops listening after its onDestroy.
 */
public class ActivityLifecycleCompat extends ContextWrapper implements Application.ActivityLifecycleCallbacks {
    private final Activity activity;

    public ActivityLifecycleCompat(Context context) {
        super(context);
        Context base = context;
        // Unwraps wrappers until an Activity turns up; a chain without one, such as the
        // application context, ends on a non-wrapper and the cast below throws ClassCastException.
        while (!(base instanceof Activity) && base instanceof ContextWrapper) {
            base = ((ContextWrapper) base).getBaseContext();
        }
        this.activity = (Activity) base;
        // Registered here, so only events after construction arrive, and creation is never
        // forwarded.
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    protected Activity getActivity() {
        return activity;
    }

    protected void onStart(Activity activity) {
    }

    protected void onResumed(Activity activity) {
    }

    protected void onPause(Activity activity) {
    }

    protected void onStop(Activity activity) {
    }

    protected void onDestroy(Activity activity) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (activity == this.activity) onStart(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity == this.activity) onResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity == this.activity) onPause(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity == this.activity) onStop(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity != this.activity) return;
        onDestroy(activity);
        // Unregistering lets the application drop its reference to this object, and through it to
        // the destroyed activity.
        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
    }
}
