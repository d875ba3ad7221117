/*
 * Runs a capture-or-pick, then crop, flow that ends in one square JPEG file, using three
 * startActivityForResult round trips. takePicture or startPicture starts the first step. The host
 * must pass every activity result to onActivityResult, which routes it by request code: a camera
 * or gallery result leads to clipPhoto, and the crop result hands outFile to the registered
 * callback. outFile is the state shared across these steps: takePicture sets it to the camera
 * target, clipPhoto replaces it with the crop target, and the crop branch reads it.
 */
package com.ixtalor.sdk.ui.picture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.ixtalor.core.provider.FileProvider;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.ToastHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MediaCompatTools {

    /**
     * These request codes tag each round trip so onActivityResult can tell which step returned,
     * and they must not clash with other request codes the host activity uses.
     */
    private static final int TAKE_PHOTO_REQUEST_CODE = 10001;
    private static final int PICTURE_SELECTOR_REQUEST_CODE = 10002;
    private static final int CROP_RESULT_REQUEST_CODE = 10003;

    /**
     * Only one output file is tracked, so each takePicture or clipPhoto call replaces the file
     * that the crop result will report.
     */
    private File outFile;
    private OnMediaResultCallback callback;

    /**
     * FEATURE_CAMERA_ANY is true for a front, back or external camera, so a device with only a
     * front camera still passes.
     */
    private boolean checkCameraFeature(Context context) {
        return context.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }


    /**
     * 启动裁剪
     *
     * @param context Context
     */
    private void clipPhoto(Activity context, File sourceFile) {
        //裁剪操作
        Intent clipPhotoIntent = new Intent("com.android.camera.action.CROP");
        // On API 24 and later the Uri comes from the FileProvider with the authority package name
        // plus ".fileprovider", and the read and write grants let the crop activity open it; older
        // versions pass a plain file Uri.
        Uri imageUri;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                imageUri = FileProvider.getUriForFile(context, context.getApplicationInfo().packageName + ".fileprovider", sourceFile);
                clipPhotoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                imageUri = Uri.fromFile(sourceFile);
            }

            clipPhotoIntent.setDataAndType(imageUri, "image/*");
            // These extras ask for a 1:1 crop, scaled to 480 by 480 with a circular overlay, and
            // written to the EXTRA_OUTPUT file rather than returned as a bitmap in the result
            // Intent.
            clipPhotoIntent.putExtra("crop", "true");
            clipPhotoIntent.putExtra("scale", true);
            clipPhotoIntent.putExtra("aspectX", 1);
            clipPhotoIntent.putExtra("aspectY", 1);
            clipPhotoIntent.putExtra("outputX", 480);
            clipPhotoIntent.putExtra("outputY", 480);
            clipPhotoIntent.putExtra("circleCrop", true);
            clipPhotoIntent.putExtra("return-data", false);
            clipPhotoIntent.putExtra("noFaceDetection", false);
            // A fresh image file becomes the crop target and is stored in outFile, which the
            // CROP_RESULT_REQUEST_CODE branch later hands to the callback.
            clipPhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outFile = createImageFile(context)));
            clipPhotoIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            context.startActivityForResult(clipPhotoIntent, CROP_RESULT_REQUEST_CODE);
        } catch (Exception e) {
            ToastHelper.show("裁剪失败!");
        }
    }

    /**
     * 创建图片
     *
     * @param context Context
     * @return 错误返回null
     */
    public File createImageFile(Activity context) {
        File file = null;
        try {
            // Uses the app label as the album folder name, whether it is declared as a string
            // resource or as a literal string.
            String albumName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
            // The album folder sits under the shared public Pictures directory and is created on
            // demand. The result of mkdirs is ignored; if the folder is still missing,
            // createNewFile throws IOException, which the catch logs.
            File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File albumDir = new File(picturesDir.getAbsolutePath(), albumName);
            if (!albumDir.exists()) {
                albumDir.mkdirs();
            }
            // Names have one-second resolution, so two calls in the same second give the same
            // path, and the existing file is reused instead of a new one being created.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            final String imageFileName = "IMG_" + timeStamp + ".jpg";
            String path = albumDir.getAbsolutePath() + File.separator + imageFileName;
            file = new File(path);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            LogHelper.d("创建图片地址异常：" + (e.getMessage() != null ? e.getMessage() : ""));
        }
        return file;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // A cancelled or failed result from any of the three steps is dropped here, with no toast
        // and no callback.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case TAKE_PHOTO_REQUEST_CODE:
                // The camera wrote into outFile, which takePicture set, so that file is the crop
                // source.
                clipPhoto(activity, outFile);
                break;
            case PICTURE_SELECTOR_REQUEST_CODE:
                // A gallery result with no Intent ends the flow silently.
                if (data == null) {
                    return;
                }
                Uri imageUri = data.getData();
                // Resolves the picked content Uri to a filesystem path through the DATA column so
                // it can be fed to clipPhoto as a File. Providers without that column yield no path.
                Cursor cursor = activity.getContentResolver().query(imageUri,
                        new String[]{MediaStore.Images.ImageColumns.DATA},
                        null, null, null);
                // A null cursor, or a cursor with no rows below, also ends the flow silently; only
                // a row without a usable path shows the toast.
                if (cursor == null) {
                    return;
                }
                // try-with-resources on the existing variable closes the cursor on every path out
                // of the block.
                try (cursor) {
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                        // getColumnIndex returns -1 when the column is missing, and that case is
                        // treated as having no path.
                        String imgPath = columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                        if (imgPath != null) {
                            clipPhoto(activity, new File(imgPath));
                        } else {
                            ToastHelper.show("获取失败");
                        }
                    }
                }
                break;
            case CROP_RESULT_REQUEST_CODE:
                // With no callback registered, the crop result is dropped. Otherwise the file is
                // reported only if the crop activity returned an Intent and a target file exists.
                if (callback != null) {
                    if (data != null && outFile != null) {
                        callback.onMediaResult(outFile);
                    } else {
                        ToastHelper.show("获取失败");
                    }
                }
                break;
            default:
                break;
        }
    }

    public void setOnMediaResultCallback(OnMediaResultCallback callback) {
        this.callback = callback;
    }

    public void startPicture(Activity activity) {
        Intent picturePickIntent = new Intent(Intent.ACTION_PICK);
        // The pick returns a content Uri under PICTURE_SELECTOR_REQUEST_CODE, which
        // onActivityResult resolves to a file path.
        picturePickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(picturePickIntent, PICTURE_SELECTOR_REQUEST_CODE);
    }

    /**
     * Every path that does not launch the camera falls through to the failure toast: no camera
     * feature, no image file, or an exception. Only a successful launch returns early.
     */
    public void takePicture(Activity activity) {
        if (checkCameraFeature(activity)) {
            try {
                Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // 创建图片文件
                File imageFile = createImageFile(activity);
                // outFile is recorded before launch because the camera result carries no file of
                // its own; onActivityResult crops this file.
                outFile = imageFile;
                if (imageFile == null) {
                    LogHelper.d("拍照输出地址为空！");
                } else {
                    Uri imageUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                            FileProvider.getUriForFile(activity,
                                    activity.getApplicationInfo().packageName + ".fileprovider", imageFile) :
                            Uri.fromFile(imageFile);
                    takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    takePhotoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    activity.startActivityForResult(takePhotoIntent, TAKE_PHOTO_REQUEST_CODE);
                    return;
                }
            } catch (Exception e) {
                LogHelper.d(e.getMessage() != null ? e.getMessage() : "启动相机异常！");
            }
        }
        ToastHelper.show("启动相机失败");
    }


    /**
     * Receives the cropped JPEG file at the end of the flow.
     */
    public interface OnMediaResultCallback {
        void onMediaResult(File file);
    }

}
