/*
 * Parses the reply for one feedback entry, taking the user's message, the reply to it and both
 * creation times from data.opinion. The fields are public and also have accessors.
 */
package com.ixtalor.sdk.data.model;

import com.ixtalor.sdk.data.api.ResultBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 反馈详情
 */
public class FeedBackDetail {
    public String message;
    public String createTime;
    public String replyMessage;
    public String replyCreateTime;

    /**
     * Throws JSONException only when json is not a JSON object. If data has no opinion object,
     * opinion is null and all four fields become empty strings, but the result still carries a
     * FeedBackDetail.
     */
    public static ResultBody<FeedBackDetail> format(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        int code = object.optInt("code");
        String msg = object.optString("msg");
        ResultBody<FeedBackDetail> result;
        if (!object.has("data") || object.optJSONObject("data") == null) {
            // No time is read from this reply, so both branches create the result from code and
            // msg alone.
            result = ResultBody.create(code, msg);
        } else {
            JSONObject data = object.optJSONObject("data");
            JSONObject opinion = data != null ? data.optJSONObject("opinion") : new JSONObject();
            FeedBackDetail detail = new FeedBackDetail();
            detail.setMessage(opinion != null ? opinion.optString("message") : "");
            // Server keys are run-together lower case: replymessage, createtime and
            // replycreatetime.
            detail.setReplyMessage(opinion != null ? opinion.optString("replymessage") : "");
            detail.setCreateTime(opinion != null ? opinion.optString("createtime") : "");
            detail.setReplyCreateTime(opinion != null ? opinion.optString("replycreatetime") : "");
            result = ResultBody.create(detail, code, msg);
        }
        return result;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getMessage() {
        return message;
    }

    public String getReplyCreateTime() {
        return replyCreateTime;
    }

    public String getReplyMessage() {
        return replyMessage;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setReplyCreateTime(String replyCreateTime) {
        this.replyCreateTime = replyCreateTime;
    }

    public void setReplyMessage(String replyMessage) {
        this.replyMessage = replyMessage;
    }

    @Override
    public String toString() {
        // The label reads FeedBackDetBean and the keys use the server spelling rather than the
        // field names.
        return "FeedBackDetBean{" +
                "message='" + message + '\'' +
                ", createtime='" + createTime + '\'' +
                ", replymessage='" + replyMessage + '\'' +
                ", replycreatetime='" + replyCreateTime + '\'' +
                '}';
    }
}
