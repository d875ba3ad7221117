/*
 * Immutable result of a server call, holding a status code, a message, a timestamp and an optional
 * payload. The create overloads fill missing arguments with a null payload and a time of 0. format
 * builds a String-typed result from a JSON response, reading only code and msg.
 */
package com.ixtalor.sdk.data.api;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultBody<T> {

    public static final int SUCCESS = 1;          // 请求成功
    public static final int UNKNOWN = -1;         // 请求失败，原因不详
    public static final int CACHE_ACCOUNT_FAILURE = -2;  // 缓存账号登录过期

    public static final  int TOKEN_EXCEED = 1001;   // Token过期


    private final int code;

    private final String msg;

    private final long time;

    private final T data;

    public ResultBody(T data, int code, String msg, long time) {
        this.code = code;
        this.msg = msg;
        this.time = time;
        this.data = data;
    }

    public static <T> ResultBody<T> create(int code, String msg) {
        return create(code, msg, 0);
    }

    public static <T> ResultBody<T> create(int code, String msg, long time) {
        return create(null, code, msg, time);
    }

    public static <T> ResultBody<T> create(T data, int code, String msg) {
        return create(data, code, msg, 0);
    }

    public static <T> ResultBody<T> create(T data, int code, String msg, long time) {
        return new ResultBody<>(data, code, msg, time);
    }

    /**
     * Throws JSONException when result is not a JSON object. A missing code reads as 0, which
     * matches none of the constants above. The payload and time stay null and 0. For example,
     * {"code":1001,"msg":"x"} yields code TOKEN_EXCEED.
     */
    public static ResultBody<String> format(String result) throws JSONException {
        JSONObject json = new JSONObject(result);
        int code = json.optInt("code");
        String msg = json.optString("msg");
        return ResultBody.create(code, msg);
    }

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }

    public String getMsg() {
        return msg;
    }

    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        return "ResultBody{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", time=" + time +
                ", data=" + data +
                '}';
    }
}
