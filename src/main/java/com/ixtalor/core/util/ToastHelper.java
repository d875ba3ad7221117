/*
 * Shows short toast messages centered on screen, from a string, a string resource or the
 * application context. Each toast is handed to TaskControllerImpl's autoPost rather than shown
 * inline.
 */
package com.ixtalor.core.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.ixtalor.core.provider.ApplicationWrapper;
import com.ixtalor.core.task.TaskControllerImpl;

public class ToastHelper {

    public static void show(Context context, int resid) {
        show(context, context.getString(resid));
    }

    public static void show(final Context context, final String msg) {
        TaskControllerImpl.with().autoPost(new Runnable() {
            @Override
            public void run() {
                try {
                    // If building the centered toast throws, the catch falls back to
                    // Toast.makeText at the platform's default position.
                    Toast toast = new Toast(context);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.setText(msg);
                    toast.show();
                } catch (Exception e) {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static void show(String msg) {
        show(ApplicationWrapper.context(), msg);
    }
}
