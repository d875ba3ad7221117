package com.ixtalor.sdk.data;

/**
 * Codes are shared by value across groups; 1 means success for login, logout and real-name checks
 * alike, so always compare within the right group.
 */
public class ResultCode {

    /**
     * 登录或注册成功
     */
    public static final int AUTH_SUCCESS = 1;

    /**
     * 登录或注册失败
     */
    public static final int AUTH_FAILURE = 0;

    /**
     * 退出登录成功
     */
    public static final int LOGOUT_SUCCESS = 1;
    /**
     * 退出登录失败
     */
    public static final int LOGOUT_FAILURE = -1;
    /**
     * 未进行实名认证
     */
    public static final int REAL_NAME_AUTH_NOT_PERFORMED = 0;
    /**
     * 实名认证成功
     */
    public static final int REAL_NAME_AUTH_SUCCESS = 1;
    /**
     * 认证失败
     */
    public static final int REAL_NAME_AUTH_AUTH_FAILURE = -1;
    /**
     * 自动化认证次数结束
     */
    public static final int REAL_NAME_AUTH_COMPLETED_ADDICTION_LIMIT = 2;
}
