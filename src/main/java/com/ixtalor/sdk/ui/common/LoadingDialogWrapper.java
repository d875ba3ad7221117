package com.ixtalor.sdk.ui.common;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;

import com.ixtalor.core.task.TaskControllerImpl;
import com.ixtalor.core.util.ResHelper;

/**
 * Non-cancelable loading dialog. The dialog is built on the main thread at the first show, and
 * show/dismiss may be called from any thread, also after the activity has gone.
 */
public class LoadingDialogWrapper {
    private final Activity activity;
    private Dialog dialog;

    private LoadingDialogWrapper(Activity activity) {
        this.activity = activity;
    }

    public static LoadingDialogWrapper create(Activity activity) {
        return new LoadingDialogWrapper(activity);
    }

    public void show() {
        TaskControllerImpl.with().autoPost(new Runnable() {
            @Override
            public void run() {
                // Skips a finishing or destroyed activity, and repeated shows while the dialog is
                // up.
                if (activity.isFinishing() || activity.isDestroyed() || (dialog != null && dialog.isShowing())) {
                    return;
                }
                // Built once and reused by later shows.
                if (dialog == null) {
                    dialog = new Dialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(ResHelper.getLayout(activity, "xt_dialog_loading"));
                    dialog.setCancelable(false);
                    // A transparent window, so only the layout's own content is visible.
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                dialog.show();
                // Found after show and restarted on every show.
                View loading = dialog.findViewById(ResHelper.getId(activity, "xt_loading"));
                loading.startAnimation(AnimationUtils.loadAnimation(activity,
                        ResHelper.getAnim(activity, "xt_loading_progress_anim")));
            }
        });
    }

    /**
     * Does nothing when the dialog is not showing. Once the activity is destroyed its window is
     * already gone, so the dialog is left alone.
     */
    public void dismiss() {
        TaskControllerImpl.with().autoPost(new Runnable() {
            @Override
            public void run() {
                // The activity check keeps dismiss away from a window that is already gone.
                if (dialog != null && dialog.isShowing() && !activity.isDestroyed()) {
                    dialog.dismiss();
                }
            }
        });
    }
}
