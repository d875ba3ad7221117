/*
 * A bottom-sheet dialog shown while an automatic login runs. initData fires the start callback,
 * spins a loading animation and shows the app or game name with a "登录中..." label. It also wires a
 * switch-account button that runs its callback and then dismisses the dialog. Both callbacks are
 * read only when used, so they must be set before initData or before the click. The dialog is
 * pinned to the bottom at full screen width on start, resume and configuration change.
 */
package com.ixtalor.sdk.ui.auth;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.util.DisplayHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.sdk.data.db.OptionManager;

/**
 * 描    述	自动登录
 */
public class AutoLoginDialog extends BaseDialogFragment {

    private ImageView loadingView;
    private TextView gameNameView;
    private TextView switchAccountView;

    private Animation loadingAnimation;

    private Runnable onStartAutoLoginCallback;
    private Runnable onSwitcherAccountCallback;

    /**
     * Prefers the application's label resource, then the game name from OptionManager, and returns
     * an empty string when neither is available.
     */
    private String getApplicationName() {
        Activity activity = getActivity();
        ApplicationInfo applicationInfo = activity.getApplicationInfo();
        if (applicationInfo != null && applicationInfo.labelRes != 0) {
            return getString(applicationInfo.labelRes);
        }

        if (TextHelper.isNotEmpty(OptionManager.with().getGameName())) {
            return OptionManager.with().getGameName();
        }

        return "";
    }

    @Override
    protected String dialogStyle() {
        return "AppTheme.ThemeOverlay.Transparent.BottomSheetDialog";
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_auto_login";
    }

    @Override
    protected void initData() {
        // The start callback fires once per initData, before the animation begins.
        if (onStartAutoLoginCallback != null) {
            onStartAutoLoginCallback.run();
        }
        loadingAnimation = AnimationUtils.loadAnimation(getActivity(), getAnim("xt_loading_progress_anim"));
        loadingView.startAnimation(loadingAnimation);
        loadingAnimation.start();

        String applicationName = getApplicationName();
        // An empty name shows only "登录中..."; a name such as "Demo" shows "Demo，登录中...".
        gameNameView.setText(TextHelper.isEmpty(applicationName)
                ? "登录中..."
                : String.format("%s，登录中...", applicationName));

        switchAccountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onSwitcherAccountCallback != null) {
                    onSwitcherAccountCallback.run();
                }
                // Dismisses even when no switch callback is set.
                dismissAllowingStateLoss();
            }
        });
    }

    @Override
    protected void initView(View root) {
        // Back press and outside touches cannot close the dialog, so only the switch button or
        // other code ends it.
        setCancelable(false);
        loadingView = findViewById(root, "xt_img_switch_account_loading");
        gameNameView = findViewById(root, "xt_tv_switch_account_loading");
        switchAccountView = findViewById(root, "xt_btn_switch_account");
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setGravity(Gravity.BOTTOM);
        setDialogWidth(DisplayHelper.getScreenWidth());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the animation only if it has started; the same check runs in onPause.
        if (loadingAnimation.hasStarted()) {
            loadingAnimation.cancel();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The animation is cancelled on pause and onResume does not restart it.
        if (loadingAnimation.hasStarted()) {
            loadingAnimation.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setGravity(Gravity.BOTTOM);
        setDialogWidth(DisplayHelper.getScreenWidth());
    }

    @Override
    public void onStart() {
        super.onStart();
        setGravity(Gravity.BOTTOM);
        setDialogWidth(DisplayHelper.getScreenWidth());
    }

    public void setOnStartAutoLoginCallback(Runnable onStartAutoLoginCallback) {
        this.onStartAutoLoginCallback = onStartAutoLoginCallback;
    }

    public void setOnSwitcherAccountCallback(Runnable onSwitcherAccountCallback) {
        this.onSwitcherAccountCallback = onSwitcherAccountCallback;
    }
}
