/*
 * Shows the message and button text from its arguments in an AlertDialog and forwards a button
 * click to a plain View listener.
 */
package com.ixtalor.core.permissions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

/**
 * Explains a permanently denied permission, with one button (usually leading to the settings).
 */
public class RationaleDialogFragment extends DialogFragment {
    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_POSITIVE_TEXT = "positive_text";

    /**
     * Not kept in the arguments, so a fragment the system recreates has no listener until it is
     * set again, and a click then does nothing.
     */
    private View.OnClickListener onConfirmClickListener;

    /**
     * onCreateDialog reads these two keys from getArguments(), so this bundle has to be set as the
     * fragment's arguments before the dialog is shown; without arguments it fails on null.
     */
    public static Bundle toBundle(String message, String positiveText) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_MESSAGE, message);
        bundle.putString(EXTRA_POSITIVE_TEXT, positiveText);
        return bundle;
    }

    /**
     * May be set after show(): it is read when the button is clicked.
     */
    public void setOnConfirmClickListener(View.OnClickListener listener) {
        this.onConfirmClickListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setMessage(args.getString(EXTRA_MESSAGE))
                .setPositiveButton(args.getString(EXTRA_POSITIVE_TEXT), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onConfirmClickListener != null) {
                            // The View handed on is the clicked dialog button, looked up by which.
                            onConfirmClickListener.onClick(((AlertDialog) dialog).getButton(which));
                        }
                    }
                })
                .create();
    }
}
