/*
 * Adapts the activity lifecycle events delivered by ActivityLifecycleCompat to one optional
 * OnLifecycleCallbacks listener. Each override first runs the base handler, then forwards the same
 * activity to the listener if one has been set through setOnCallback.
 */
package com.ixtalor.sdk.lifecycle;

import android.app.Activity;
import android.content.Context;

import com.ixtalor.core.lifecycle.ActivityLifecycleCompat;

public class XTApiLifecycle extends ActivityLifecycleCompat {

    /**
     * Holds at most one listener; each setOnCallback call replaces it, and null stops forwarding.
     */
    private OnLifecycleCallbacks onLifecycleCallbacks;

    /**
     * Static factory equivalent to calling the constructor.
     */
    public static XTApiLifecycle bind(Context application) {
        return new XTApiLifecycle(application);
    }

    public XTApiLifecycle(Context application) {
        super(application);
    }

    /**
     * Every hook has an empty body, so a subclass overrides only the events it needs.
     */
    public abstract static class OnLifecycleCallbacks {

        protected void onDestroy(Activity activity) {
        }

        protected void onPause(Activity activity) {
        }

        protected void onResumed(Activity activity) {
        }

        protected void onStart(Activity activity) {
        }

        protected void onStop(Activity activity) {
        }
    }

    @Override
    protected void onDestroy(Activity activity) {
        // super runs before the listener, so the base class has handled the event by the time the
        // listener sees it.
        super.onDestroy(activity);
        if (onLifecycleCallbacks != null) onLifecycleCallbacks.onDestroy(activity);
    }

    @Override
    protected void onPause(Activity activity) {
        super.onPause(activity);
        if (onLifecycleCallbacks != null) onLifecycleCallbacks.onPause(activity);
    }

    @Override
    protected void onResumed(Activity activity) {
        super.onResumed(activity);
        if (onLifecycleCallbacks != null) onLifecycleCallbacks.onResumed(activity);
    }

    @Override
    protected void onStart(Activity activity) {
        super.onStart(activity);
        if (onLifecycleCallbacks != null) onLifecycleCallbacks.onStart(activity);
    }

    @Override
    protected void onStop(Activity activity) {
        super.onStop(activity);
        if (onLifecycleCallbacks != null) onLifecycleCallbacks.onStop(activity);
    }

    /**
     * 生命周期回调
     */
    public void setOnCallback(OnLifecycleCallbacks onLifecycleCallbacks) {
        this.onLifecycleCallbacks = onLifecycleCallbacks;
    }
}
