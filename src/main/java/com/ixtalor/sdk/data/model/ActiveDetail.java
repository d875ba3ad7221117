/*
 * Parses a reply whose data object describes one item (title, content, description, type and
 * creation time) into an ActiveDetail inside a ResultBody that also carries the reply's code, msg
 * and time. If data is missing or is not an object, the result has no detail.
 */
package com.ixtalor.sdk.data.model;

import com.ixtalor.sdk.data.api.ResultBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ActiveDetail {
    private String title;
    private String content;
    private String description;
    private int type;
    private String createTime;

    /**
     * Throws JSONException only when json is not a JSON object; keys missing from data become
     * empty strings or 0.
     */
    public static ResultBody<ActiveDetail> format(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        int code = object.optInt("code");
        String msg = object.optString("msg");
        long time = object.optLong("time");
        ResultBody<ActiveDetail> result;
        if (!object.has("data") || object.optJSONObject("data") == null) {
            result = ResultBody.create(code, msg, time);
        } else {
            JSONObject details = object.optJSONObject("data");
            ActiveDetail detail = new ActiveDetail();
            detail.setTitle(details != null ? details.optString("title") : "");
            detail.setContent(details != null ? details.optString("content") : "");
            detail.setDescription(details != null ? details.optString("description") : "");
            detail.setType(details != null ? details.optInt("type") : 0);
            // The server key is the lower-case createtime; the other keys match the field names.
            detail.setCreateTime(details != null ? details.optString("createtime") : "");
            result = ResultBody.create(detail, code, msg, time);
        }
        return result;
    }

    public String getContent() {
        return content;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returned as the raw number from data.type; no values are mapped here.
     */
    public int getType() {
        return type;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }
}
