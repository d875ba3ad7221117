/*
 * A modal message box with a title, a message and up to two buttons, cancel and confirm. Callers
 * fill a Builder, which keeps texts and visibility flags in an arguments Bundle and keeps the two
 * click listeners aside. Builder.show hands both listeners to a new dialog and then shows it with
 * the Bundle. initView binds the views, initData reads the Bundle back and wires the buttons, and
 * the window width is recomputed from the orientation whenever the dialog starts, resumes or sees
 * a configuration change.
 */
package com.ixtalor.sdk.ui.common;

import android.app.FragmentManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Space;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.util.DisplayHelper;

/**
 * 消息提示弹窗
 */
public class MsgAlertDialog extends BaseDialogFragment {
    private Space buttonSpace;
    private TextView cancelView;
    private TextView confirmView;
    private TextView msgView;
    private View.OnClickListener onCancelListener;
    private View.OnClickListener onConfirmListener;
    private TextView titleView;

    /**
     * Sets the dialog width to a fraction of the screen width: 70% in portrait and 50% otherwise.
     * For example, a screen width of 1080 gives 756.0 in portrait and 540.0 in landscape.
     */
    private void refreshWindowSize(Configuration configuration) {
        int screenWidth = DisplayHelper.getScreenWidth();
        float size;
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            size = screenWidth * 0.7F;
        } else {
            size = screenWidth * 0.5F;
        }
        setDialogWidth(size);
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_msg_alert";
    }

    /**
     * Runs after initView has bound the views, so every view field is already set here. A missing
     * arguments Bundle is replaced by an empty one, which makes every lookup fall back to its
     * default.
     */
    @Override
    protected void initData() {
        Bundle bundle = getArguments() != null ? getArguments() : Bundle.EMPTY;
        // Android's getString with a default also returns the default when the key holds null. So
        // a Builder call that stores a null text still shows the default label.
        titleView.setText(bundle.getString(Builder.EXTRA_MSG_ALERT_TITLE, "确定"));
        msgView.setText(bundle.getString(Builder.EXTRA_MSG_ALERT_CONTENT));

        // Both buttons are shown unless the Builder turned them off.
        final boolean cancelEnable = bundle.getBoolean(Builder.EXTRA_MSG_ALERT_CANCEL_ENABLE, true);
        final boolean confirmEnable = bundle.getBoolean(Builder.EXTRA_MSG_ALERT_CONFIRM_ENABLE, true);

        // The spacer only shows when both buttons are visible. With one button hidden it collapses
        // as well.
        buttonSpace.setVisibility((cancelEnable && confirmEnable)
                ? View.VISIBLE : View.GONE);

        cancelView.setVisibility(cancelEnable ? View.VISIBLE : View.GONE);
        cancelView.setText(bundle.getString(Builder.EXTRA_MSG_ALERT_CANCEL, "取消"));

        confirmView.setVisibility(confirmEnable ? View.VISIBLE : View.GONE);
        confirmView.setText(bundle.getString(Builder.EXTRA_MSG_ALERT_CONFIRM, "确定"));

        // The listener, if any, runs before the dialog closes, and the dialog closes even when no
        // listener was set. dismissAllowingStateLoss avoids the exception a normal dismiss throws
        // once the host has saved its state.
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onCancelListener != null) {
                    onCancelListener.onClick(v);
                }

                dismissAllowingStateLoss();
            }
        });

        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onConfirmListener != null) {
                    onConfirmListener.onClick(v);
                }

                dismissAllowingStateLoss();
            }
        });
    }

    @Override
    protected void initView(View rootView) {
        // Back presses and outside taps do not close the dialog, so the two buttons are the only
        // way out.
        setCancelable(false);

        titleView = findViewById(rootView, "msg_alert_title");
        msgView = findViewById(rootView, "msg_alert_content");
        buttonSpace = findViewById(rootView, "msg_alert_space");
        cancelView = findViewById(rootView, "msg_alert_cancel");
        confirmView = findViewById(rootView, "msg_alert_confirm");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        refreshWindowSize(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshWindowSize(getResources().getConfiguration());
    }

    @Override
    public void onStart() {
        super.onStart();

        refreshWindowSize(getResources().getConfiguration());
    }

    public void setOnCancelListener(View.OnClickListener listener) {
        this.onCancelListener = listener;
    }

    public void setOnConfirmListener(View.OnClickListener listener) {
        this.onConfirmListener = listener;
    }

    /**
     * Texts and flags go into the Bundle under the keys below, and initData reads them back under
     * the same keys. The listeners live only in the Builder and, after show, in the dialog's
     * fields.
     */
    public static class Builder {
        private static final String EXTRA_MSG_ALERT_TITLE = "msg_alert_title";
        private static final String EXTRA_MSG_ALERT_CONTENT = "msg_alert_content";
        private static final String EXTRA_MSG_ALERT_CANCEL_ENABLE = "msg_alert_cancel_enable";
        private static final String EXTRA_MSG_ALERT_CONFIRM_ENABLE = "msg_alert_confirm_enable";
        private static final String EXTRA_MSG_ALERT_CANCEL = "msg_alert_cancel";
        private static final String EXTRA_MSG_ALERT_CONFIRM = "msg_alert_confirm";
        private final Bundle bundle = new Bundle();
        private View.OnClickListener onCancelListener;
        private View.OnClickListener onConfirmListener;

        public Builder setCancelButtonEnable(boolean enable) {
            bundle.putBoolean(EXTRA_MSG_ALERT_CANCEL_ENABLE, enable);
            return this;
        }

        public Builder setConfirmButtonEnable(boolean enable) {
            bundle.putBoolean(EXTRA_MSG_ALERT_CONFIRM_ENABLE, enable);
            return this;
        }

        public Builder setMessage(String message) {
            bundle.putString(EXTRA_MSG_ALERT_CONTENT, message);
            return this;
        }

        /**
         * Each overload writes both the text and the listener. Calling
         * setOnCancelListener(listener) after setOnCancelListener("Later") stores a null text,
         * which shows the default label again. The reverse order clears the listener.
         */
        public Builder setOnCancelListener(String text,
                                           View.OnClickListener onCancelListener) {
            bundle.putString(EXTRA_MSG_ALERT_CANCEL, text);
            this.onCancelListener = onCancelListener;
            return this;
        }

        public Builder setOnCancelListener(View.OnClickListener onCancelListener) {
            return setOnCancelListener(null, onCancelListener);
        }

        public Builder setOnCancelListener(String text) {
            return setOnCancelListener(text, null);
        }

        public Builder setOnConfirmListener(String text,
                                            View.OnClickListener onConfirmListener) {
            bundle.putString(EXTRA_MSG_ALERT_CONFIRM, text);
            this.onConfirmListener = onConfirmListener;
            return this;
        }

        public Builder setOnConfirmListener(View.OnClickListener onConfirmListener) {
            return setOnConfirmListener(null, onConfirmListener);
        }

        public Builder setOnConfirmListener(String text) {
            return setOnConfirmListener(text, null);
        }

        public Builder setTitle(String title) {
            bundle.putString(EXTRA_MSG_ALERT_TITLE, title);
            return this;
        }

        /**
         * The listeners are set before showDialog so that they are in place when the buttons are
         * wired. Every dialog built here uses the class's simple name as its fragment tag.
         */
        public MsgAlertDialog show(FragmentManager fm) {
            MsgAlertDialog msgAlertDialog = new MsgAlertDialog();
            msgAlertDialog.setOnCancelListener(onCancelListener);
            msgAlertDialog.setOnConfirmListener(onConfirmListener);
            return msgAlertDialog
                    .showDialog(fm, MsgAlertDialog.class.getSimpleName(), bundle);
        }
    }
}
