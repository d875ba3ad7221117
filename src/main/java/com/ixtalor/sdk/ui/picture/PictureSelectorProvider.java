/*
 * Connects the selector dialog to the camera and gallery flow. show stores the listener and opens
 * the dialog, and the dialog's choice starts the camera or gallery step. The host activity must
 * then pass its results through setOnActivityResult so the flow can go on to cropping and deliver
 * the file to the stored listener.
 */
package com.ixtalor.sdk.ui.picture;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;

import com.ixtalor.sdk.XTApiCallbacks;

import java.io.File;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Bridges the public interface to a single MediaCompatTools instance. Results reach the callback
 * most recently registered through show.
 */
public class PictureSelectorProvider implements IPictureSelectorProvider {

    /**
     * Cleared and refilled on each show call, so it holds at most one listener. Iteration works on
     * a snapshot and does not fail if show changes the set while a result is being delivered.
     */
    private final CopyOnWriteArraySet<XTApiCallbacks.OnPictureSelectedCallbacks> onPictureSelectedCallbacks;
    private final MediaCompatTools mediaCompatTools;

    public PictureSelectorProvider() {
        onPictureSelectedCallbacks = new CopyOnWriteArraySet<>();
        mediaCompatTools = new MediaCompatTools();
        // Registered once in the constructor, so the same MediaCompatTools keeps its outFile
        // across show calls and across the activity-result round trips.
        mediaCompatTools.setOnMediaResultCallback(new MediaCompatTools.OnMediaResultCallback() {
            @Override
            public void onMediaResult(File file) {
                // Each call to show replaces the earlier listener, so only the latest caller
                // is notified.
                for (XTApiCallbacks.OnPictureSelectedCallbacks onPictureSelectedCallback : onPictureSelectedCallbacks) {
                    onPictureSelectedCallback.onResult(file);
                }
            }
        });
    }

    @Override
    public void setOnActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        mediaCompatTools.onActivityResult(activity, requestCode, resultCode, data);
    }

    @Override
    public void show(Activity activity, XTApiCallbacks.OnPictureSelectedCallbacks callbacks) {
        onPictureSelectedCallbacks.clear();
        onPictureSelectedCallbacks.add(callbacks);
        FragmentManager fm = activity.getFragmentManager();
        PictureSelectorDialog dialog = new PictureSelectorDialog();
        dialog.showDialog(fm, PictureSelectorDialog.class.getSimpleName());
        // The action callback is attached after showDialog; the dialog reads it only from its
        // button and permission handlers.
        dialog.setOnActionCallback(new PictureSelectorDialog.OnActionCallback() {
            @Override
            public void onTakePicture() {
                // The activity passed to show is captured here, so launches go through that
                // activity and its results must come back through setOnActivityResult.
                mediaCompatTools.takePicture(activity);
            }

            @Override
            public void onStartPicture() {
                mediaCompatTools.startPicture(activity);
            }
        });
    }

}
