package com.ixtalor.sdk.ui.picture;

import android.app.Activity;
import android.content.Intent;

import com.ixtalor.sdk.XTApiCallbacks;

/**
 * 提供给外部的接口
 */
public interface IPictureSelectorProvider {

    /**
     * 拍照或从相册获取回调接口
     *
     * @param activity    Activity
     * @param requestCode requestCode
     * @param resultCode  resultCode
     * @param data        data
     */
    void setOnActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    /**
     * 选择照片对话框
     *
     * @param activity  Activity
     * @param callbacks 拍照和从相册获取照片回调
     */
    void show(Activity activity, XTApiCallbacks.OnPictureSelectedCallbacks callbacks);
}
