/*
 * Shows a bottom-sheet dialog with camera, gallery and cancel choices. Each choice first checks
 * runtime permissions, and only then calls the OnActionCallback and closes the dialog. If a
 * permission is missing, it is requested with its own request code. PermissionHelper then reports
 * back to onPermissionsGranted, which runs the same callback and dismisses, or to
 * onPermissionsDenied, which may point the user to app settings. The width is recomputed on start,
 * on resume and on configuration change, so it follows the orientation.
 */
package com.ixtalor.sdk.ui.picture;

import android.Manifest;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.permissions.PermissionCallbacks;
import com.ixtalor.core.permissions.PermissionGranted;
import com.ixtalor.core.permissions.PermissionHelper;
import com.ixtalor.core.permissions.RationaleDialogFragment;
import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.DeviceHelper;
import com.ixtalor.core.util.DisplayHelper;
import com.ixtalor.core.util.ResHelper;

import java.util.List;

public class PictureSelectorDialog extends BaseDialogFragment implements PermissionCallbacks {

    private static final int REQUEST_PERMISSION_CAMERA_CODE = 200;
    private static final int REQUEST_PERMISSION_EXTERNAL_CODE = 201;
    private static final String[] PERMISSION_CAMERA = {
            Manifest.permission.CAMERA
    };
    /**
     * The gallery path requests both storage permissions in one call.
     */
    private static final String[] PERMISSION_EXTERNAL = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,// 外部存储写入权限
            Manifest.permission.READ_EXTERNAL_STORAGE //外部存储读取权限
    };

    /**
     * When this is null, a granted choice still closes the dialog but starts nothing.
     */
    private OnActionCallback onActionCallback;

    @Override
    protected String dialogStyle() {
        return "AppTheme.ThemeOverlay.BottomSheetDialog";
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_picture_selector";
    }

    @Override
    protected void initData() {
        setGravity(Gravity.BOTTOM);
    }

    @Override
    protected void initView(View rootView) {
        findViewById(rootView, "picture_selector_camera").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
        findViewById(rootView, "picture_selector_gallery").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPicture();
            }
        });
        findViewById(rootView, "picture_selector_cancel").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshWindowSize(newConfig);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only a permanent denial of at least one permission opens the rationale dialog, whose
        // confirm button opens this app's settings page. An ordinary denial leaves the selector
        // open with no message.
        if (PermissionHelper.somePermissionPermanentlyDenied(this, perms)) {
            String tag = RationaleDialogFragment.class.getSimpleName();
            Bundle bundle = RationaleDialogFragment.toBundle(ResHelper.getString(getActivity(), "xt_permissions_setting_tips"),
                    ResHelper.getString(getActivity(), "xt_permissions_to_setting"));
            RationaleDialogFragment fragment = new RationaleDialogFragment();
            fragment.setArguments(bundle);
            fragment.show(getFragmentManager(), tag);
            fragment.setOnConfirmClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeviceHelper.startCurrentApplicationSettingActivity(getActivity());
                }
            });
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // The request code decides which action runs. The dialog then closes for either code, and
        // for any other code as well.
        if (requestCode == REQUEST_PERMISSION_EXTERNAL_CODE) {
            if (onActionCallback != null) {
                onActionCallback.onStartPicture();
            }
        } else if (requestCode == REQUEST_PERMISSION_CAMERA_CODE) {
            if (onActionCallback != null) {
                onActionCallback.onTakePicture();
            }
        }
        // dismissAllowingStateLoss does not throw if the state has already been saved, which can
        // happen when a permission result arrives around a lifecycle change.
        dismissAllowingStateLoss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes this dialog to PermissionHelper as the PermissionCallbacks receiver, so the
        // result comes back through onPermissionsGranted or onPermissionsDenied.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onStart and onResume both compute the size from the current configuration, because
        // onConfigurationChanged does not run when the dialog is first shown.
        refreshWindowSize(getResources().getConfiguration());
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshWindowSize(getResources().getConfiguration());
    }

    public void setOnActionCallback(OnActionCallback callback) {
        this.onActionCallback = callback;
    }

    /**
     * 调整窗体大小
     *
     * @param newConfig Configuration
     */
    private void refreshWindowSize(Configuration newConfig) {
        // The method does nothing unless the host activity has a window.
        if (getActivity().getWindow() != null) {
            setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            // Portrait uses the full screen width and any other orientation uses half of it. For
            // example, a screen width of 2400 pixels in landscape gives a 1200-pixel dialog; the
            // height wraps its content.
            double percent = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? 1.0 : 0.5;
            setDialogWidthAndHeight(BigDecimalHelper.multiplyOperation(DisplayHelper.getScreenWidth(), percent).intValue(), WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @PermissionGranted(REQUEST_PERMISSION_EXTERNAL_CODE)
    private void startPicture() {
        // If the storage permissions are already held, the action runs at once. Otherwise it waits
        // for onPermissionsGranted with code 201, and the dialog stays open meanwhile.
        if (!PermissionHelper.hasPermissions(getActivity(), PERMISSION_EXTERNAL)) {
            PermissionHelper.requestPermissions(this, REQUEST_PERMISSION_EXTERNAL_CODE, PERMISSION_EXTERNAL);
        } else {
            if (onActionCallback != null) {
                onActionCallback.onStartPicture();
            }
            dismissAllowingStateLoss();
        }
    }

    @PermissionGranted(REQUEST_PERMISSION_CAMERA_CODE)
    private void takePicture() {
        // If the camera permission is missing, the action waits for onPermissionsGranted with code
        // 200, and the dialog stays open until then.
        if (!PermissionHelper.hasPermissions(getActivity(), PERMISSION_CAMERA)) {
            PermissionHelper.requestPermissions(this, REQUEST_PERMISSION_CAMERA_CODE,
                    PERMISSION_CAMERA);
        } else {
            // 有权限
            if (onActionCallback != null) {
                onActionCallback.onTakePicture();
            }
            dismissAllowingStateLoss();
        }
    }


    /**
     * The caller implements this to start the real camera or gallery flow once the permissions are
     * in place.
     */
    public interface OnActionCallback {

        /**
         * 相机动作
         */
        void onTakePicture();

        /**
         * 相册动作
         */
        void onStartPicture();
    }
}
