/*
 * Shows anti-addiction warnings as an activity sized like a centered dialog. Builder writes the
 * title, content, button texts and visibility flags into a Bundle, registers itself with the
 * AntiAddictionAlertDispatcher singleton, and starts this activity from the application context.
 * The activity reads those extras in initData and fills the views that initView looked up, so
 * initData depends on initView having run first. A button click does not close the activity: it
 * goes through the dispatcher to the last registered Builder, whose listener receives this
 * activity and decides whether to finish it. The window width is recomputed on every resume and
 * configuration change.
 */
package com.ixtalor.sdk.addiction;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Space;
import android.widget.TextView;

import com.ixtalor.core.base.BaseActivity;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.provider.ApplicationWrapper;
import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.DisplayHelper;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ViewHelper;

/**
 * 防沉迷警告弹出框
 */
@SuppressWarnings("unused")
public class AntiAddictionAlertDialog extends BaseActivity {

    /**
     * View fields are null until initView runs; initData and its click listeners dereference them
     * without checks.
     */
    private TextView titleView;
    private TextView contentView;
    private Space buttonSpace;
    private TextView cancelView;
    private TextView confirmView;
    private TextView tipsView;

    /**
     * Centers the window, lets the height wrap its content and sets the width to a fraction of the
     * screen width: 0.75 in portrait, 0.5 otherwise.
     */
    private void refreshWindowSize(Configuration configuration) {
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);

        WindowManager.LayoutParams attr = window.getAttributes();
        attr.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // Any orientation other than portrait, including landscape or undefined, takes 0.5; a
        // 1080-pixel-wide portrait screen gives 810, a 2400-pixel-wide landscape screen gives
        // 1200.
        double widthFactor = (configuration.orientation == Configuration.ORIENTATION_PORTRAIT ? 0.75 : 0.5);
        // The product is turned into whole pixels by intValue() before it is written back with
        // setAttributes.
        attr.width = BigDecimalHelper.multiplyOperation(DisplayHelper.getScreenWidth(), widthFactor).intValue();
        window.setAttributes(attr);
    }

    @Override
    protected String getLayoutResName() {
        // The layout is found by resource name, so this string must match the layout file in the
        // resources.
        return "xt_dialog_anti_addiction_alert";
    }

    @Override
    protected void initData() {
        // With no extras the empty Bundle makes every lookup below return its default, so the
        // dialog shows a blank title and content, no buttons, no spacer and no tips.
        Bundle bundle = getIntent().getExtras() != null ? getIntent().getExtras() : Bundle.EMPTY;
        String title = bundle.getString(Builder.EXTRA_ALERT_TITLE, "");
        titleView.setText(title);

        String content = bundle.getString(Builder.EXTRA_ALERT_CONTENT, "");
        boolean isHtml = bundle.getBoolean(Builder.EXTRA_ALERT_CONTENT_TYPE, false);
        // Content goes through TextHelper.fromHtml only when the builder set the HTML flag;
        // otherwise it is shown as plain text.
        contentView.setText(isHtml ? TextHelper.fromHtml(content) : content);

        // The cancel button stays hidden unless the builder explicitly enabled it; its text is
        // still set while hidden.
        boolean cancelEnable = bundle.getBoolean(Builder.EXTRA_ALERT_CANCEL_ENABLE, false);
        cancelView.setVisibility(cancelEnable ? View.VISIBLE : View.GONE);
        String cancelText = bundle.getString(Builder.EXTRA_ALERT_CANCEL_TEXT, "");
        cancelView.setText(cancelText);
        // Passes false to the dispatcher, which calls onCancelClick on the registered observer
        // with this activity; closing the activity is left to that observer's listener.
        ViewHelper.setSingleClick(cancelView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /*
                 * 通知分发点击事件
                 */
                AntiAddictionAlertDispatcher.with().notifyCallbackEvent(false, AntiAddictionAlertDialog.this);
            }
        });

        // Same rule as the cancel button: hidden unless explicitly enabled, default text empty.
        boolean confirmEnable = bundle.getBoolean(Builder.EXTRA_ALERT_CONFIRM_ENABLE, false);
        confirmView.setVisibility(confirmEnable ? View.VISIBLE : View.GONE);
        String confirmText = bundle.getString(Builder.EXTRA_ALERT_CONFIRM_TEXT, "");
        confirmView.setText(confirmText);
        // Passes true to the dispatcher, which calls onConfirmClick on the registered observer
        // with this activity.
        ViewHelper.setSingleClick(confirmView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /*
                 * 通知分发点击事件
                 */
                AntiAddictionAlertDispatcher.with().notifyCallbackEvent(true, AntiAddictionAlertDialog.this);
            }
        });

        // The spacer separates the two buttons, so it is shown only when both are visible; a
        // single button gets no gap beside it.
        buttonSpace.setVisibility((cancelEnable && confirmEnable) ? View.VISIBLE : View.GONE);

        boolean showTips = bundle.getBoolean(Builder.EXTRA_ALERT_SHOW_TIPS, false);
        tipsView.setVisibility(showTips ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void initView() {
        // Views are looked up by id name, so these strings must match the ids in the layout named
        // by getLayoutResName.
        titleView = findViewById("anti_addiction_alert_title");
        contentView = findViewById("anti_addiction_alert_content");
        buttonSpace = findViewById("anti_addiction_alert_space");
        cancelView = findViewById("anti_addiction_alert_cancel");
        confirmView = findViewById("anti_addiction_alert_confirm");
        tipsView = findViewById("anti_addiction_alert_tips");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the width for the new orientation, switching between the 0.75 and 0.5
        // factors.
        refreshWindowSize(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key presses return false without reaching super.onKeyDown, so the default back
        // handling that starts there is skipped and closing is left to the button listeners.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that initData, which reads getIntent(), sees the new
        // extras instead of the ones the activity was first started with.
        setIntent(intent);
        // Re-reads every extra and re-applies text, visibility and click listeners, so a new
        // intent fully replaces the previous content.
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Configuration configuration = getResources().getConfiguration();
        // Applies the width for the current configuration each time the activity comes to the
        // front, covering the first display as well as any return to it.
        refreshWindowSize(configuration);
    }

    /**
     * 弹出警告对话框构建器
     */
    public static class Builder implements AntiAddictionAlertObserver {

        /**
         * Extra keys written by the Builder setters and read back by initData; both sides must use
         * the same constant for a value to arrive.
         */
        private final static String EXTRA_ALERT_TITLE = "alert_title";
        private final static String EXTRA_ALERT_CONTENT = "alert_content";
        private final static String EXTRA_ALERT_CONTENT_TYPE = "alert_content_type";
        private final static String EXTRA_ALERT_CANCEL_TEXT = "alert_cancel_text";
        private final static String EXTRA_ALERT_CANCEL_ENABLE = "alert_cancel_enable";
        private final static String EXTRA_ALERT_CONFIRM_TEXT = "alert_confirm_text";
        private final static String EXTRA_ALERT_CONFIRM_ENABLE = "alert_confirm_enable";
        private final static String EXTRA_ALERT_SHOW_TIPS = "alert_show_tips";

        /**
         * Either listener may be null, in which case a click on that button does nothing and the
         * activity stays open.
         */
        private Callback.Callable<Activity> onConfirmClickListener;
        private Callback.Callable<Activity> onCancelClickListener;
        private final Bundle bundle;

        public Builder() {
            this.bundle = new Bundle();
            // Registering clears any earlier observer in the dispatcher, so only the most recently
            // constructed Builder receives clicks, including clicks from a dialog started by an
            // earlier Builder.
            AntiAddictionAlertDispatcher.with().addCallbacks(this);
        }

        @Override
        public void onCancelClick(Activity activity) {
            // Forwards the dialog activity so the listener can finish it or start another screen
            // from it.
            if (onCancelClickListener != null) {
                onCancelClickListener.call(activity);
            }
        }

        @Override
        public void onConfirmClick(Activity activity) {
            if (onConfirmClickListener != null) {
                onConfirmClickListener.call(activity);
            }
        }

        /**
         * 设置取消按钮文字显示
         * @param text 按钮文字
         * @return Builder
         */
        public Builder setCancelButton(String text) {
            // The one-argument form stores a null listener, replacing any listener set before.
            return setCancelButton(text, null);
        }

        /**
         * 设置取消按钮及回调
         * @param text 按钮文字
         * @param onCancelClickListener 按钮点击事件监听
         * @return Builder
         */
        public Builder setCancelButton(String text, Callback.Callable<Activity> onCancelClickListener) {
            // The text only appears if setCancelButtonEnable(true) is also called, since the
            // button is hidden by default.
            this.bundle.putString(EXTRA_ALERT_CANCEL_TEXT, text);
            this.onCancelClickListener = onCancelClickListener;
            return this;
        }

        /**
         * 取消按钮是否启用
         * @param enable true启用，false不启用
         * @return Builder
         */
        public Builder setCancelButtonEnable(boolean enable) {
            this.bundle.putBoolean(EXTRA_ALERT_CANCEL_ENABLE, enable);
            return this;
        }

        /**
         * 设置确定按钮文字显示
         * @param text 按钮文字
         * @return Builder
         */
        public Builder setConfirmButton(String text) {
            // Stores a null listener, so the confirm button shows its text but does nothing on
            // click.
            return setConfirmButton(text, null);
        }

        /**
         * 设置确定按钮及回调
         * @param text 按钮文字
         * @param onConfirmClickListener 按钮点击事件监听
         * @return Builder
         */
        public Builder setConfirmButton(String text, Callback.Callable<Activity> onConfirmClickListener) {
            // As with the cancel button, the text only appears if setConfirmButtonEnable(true) is
            // also called.
            this.bundle.putString(EXTRA_ALERT_CONFIRM_TEXT, text);
            this.onConfirmClickListener = onConfirmClickListener;
            return this;
        }

        /**
         * 确定按钮是否启用
         * @param enable true启用，false不启用
         * @return Builder
         */
        public Builder setConfirmButtonEnable(boolean enable) {
            this.bundle.putBoolean(EXTRA_ALERT_CONFIRM_ENABLE, enable);
            return this;
        }

        /**
         * 设置显示内容
         * @param content 显示内容
         */
        public Builder setContent(String content) {
            // Stores the content as plain text by passing false for the HTML flag.
            return setContent(content, false);
        }

        /**
         * 设置显示内容
         * @param content 显示内容
         * @param isHtml true为HTML，false为不是HTML
         */
        public Builder setContent(String content, boolean isHtml) {
            // Text and HTML flag are written together, so a later call fully replaces the earlier
            // content and its type.
            this.bundle.putString(EXTRA_ALERT_CONTENT, content);
            this.bundle.putBoolean(EXTRA_ALERT_CONTENT_TYPE, isHtml);
            return this;
        }

        /**
         * 显示提示
         * @param show true为显示，其他为不显示
         * @return Builder
         */
        public Builder setShowTips(boolean show) {
            // Tips are hidden unless this is called with true.
            this.bundle.putBoolean(EXTRA_ALERT_SHOW_TIPS, show);
            return this;
        }

        /**
         * 设置标题
         * @param title 标题内容
         */
        public Builder setTitle(String title) {
            this.bundle.putString(EXTRA_ALERT_TITLE, title);
            return this;
        }

        /**
         * Builder构建提交操作
         */
        public void show() {
            // Any exception while starting the activity is caught and only logged, so a failed
            // show gives the caller no signal.
            try {
                LogHelper.d("弹出防沉迷警告弹框");
                Context context = ApplicationWrapper.context();
                Intent intent = new Intent(context, AntiAddictionAlertDialog.class);
                // The application context is not an Activity, and starting an activity from a
                // non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtras(bundle);
                context.startActivity(intent);
            } catch (Exception e) {
                LogHelper.d("弹出防沉迷警告弹框异常：" + e.getMessage());
            }
        }
    }
}
