package com.ixtalor.sdk;

import com.ixtalor.sdk.data.AuthResult;

import java.io.File;

/**
 * Callback contracts the host game implements; each nested interface is passed to a matching
 * IXTApiManager setter or call, and the SDK invokes it with the outcome.
 */
@SuppressWarnings("unused")
public interface XTApiCallbacks {

    /**
     * 初始化回调
     */
    interface OnInitCallbacks {

        /**
         * 初始化成功
         */
        void onInitSuccess();

        /**
         * 初始化失败
         * @param msg 失败提示信息
         */
        void onInitFailure(String msg);
    }

    /**
     * 登录回调
     */
    interface OnAuthCallbacks {

        /**
         * 登录成功
         */
        void onAuthSuccess(AuthResult authResult);

        /**
         * 登录失败
         *
         * @param msg 失败提示文字
         */
        void onAuthFailure(String msg);

        /**
         * 拒绝同意隐私政策协议
         */
        void onDeclinePrivacyAgreement();
    }

    /**
     * 支付回调
     */
    interface OnRechargeResultCallbacks {

        /**
         * 支付回调
         * @param resultCode 支付结果状态码
         */
        void onCallback(int resultCode);
    }

    /**
     * 注销回调
     */
    interface OnLogoutCallbacks {

        /**
         * 注销响应回调
         * @param resultCode 注销结果状态码
         */
        void onCallback(int resultCode);
    }

    /**
     * 实名认证回调
     */
    interface OnRealNameAuthCallbacks {

        /**
         * 实名认证回调
         * @param authResult 认证结果
         */
        void onCallback(AuthResult authResult);
    }

    /**
     * 用户在线回调
     */
    interface OnUserPlayerCharactersCallbacks {

        /**
         * 成功
         */
        void onSuccess();

        /**
         * 失败回调
         * @param msg 提示文字
         */
        void onFailure(String msg);
    }

    /**
     * 退出游戏通知回调
     */
    interface OnExitGameCallbacks {
        /**
         * Carries no arguments; being invoked is itself the notification.
         */
        void onCallback();
    }

    /**
     * 防沉迷等消息回调
     */
    interface OnAntiAddictionCallbacks {
        /**
         * 防沉迷消息监听
         *
         * @param errorCode 错误码
         */
        void onCallback(int errorCode);
    }

    /**
     * 选取照片回调结果
     */
    interface OnPictureSelectedCallbacks {
        /**
         * 回调结果
         * @param thumbnailFile 缩略图
         */
        void onResult(File thumbnailFile);
    }

    /**
     * 隐私政策授权回调
     */
    interface OnAuthorizeCallbacks {
        /**
         * Exactly one of these two is expected per privacy-agreement prompt.
         */
        void onGranted();
        void onDenied();
    }
}
