/*
 * Holds one notice detail and parses the detail response into it. The static format reads code and
 * msg, then copies five fields from data.article into a new instance. When data is not an object,
 * only code and msg are returned.
 */
package com.ixtalor.sdk.data.model;

import com.ixtalor.sdk.data.api.ResultBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 信息中心详情
 */
public class NoticeDetail {

    private String content;// 内容
    private String createTime;// 创建时间
    private String description;// 描述
    private String title;// 标题
    private int type;// 类型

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

    /**
     * The JSONObject constructor throws JSONException for text that is not valid JSON. Later reads
     * use opt methods and do not throw.
     */
    public static ResultBody<NoticeDetail> format(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        int code = jsonObject.optInt("code");
        String msg = jsonObject.optString("msg");

        ResultBody<NoticeDetail> resultBody;

        if (jsonObject.has("data") && jsonObject.optJSONObject("data") != null) {
            JSONObject dataObject = jsonObject.optJSONObject("data");
            // optJSONObject gives null when article is missing or not an object, and the checks
            // below turn that into empty strings and type 0.
            JSONObject article = dataObject != null ? dataObject.optJSONObject("article") : new JSONObject();
            NoticeDetail item = new NoticeDetail();
            // For data {} the item still exists, with title, content, description and createTime
            // all empty and type 0. A client therefore gets a blank detail rather than no detail.
            item.setTitle(article != null ? article.optString("title") : "");
            item.setContent(article != null ? article.optString("content") : "");
            item.setDescription(article != null ? article.optString("description") : "");
            item.setType(article != null ? article.optInt("type") : 0);
            item.setCreateTime(article != null ? article.optString("createtime") : "");

            // The detail is passed as the payload whenever data is an object, even if article was
            // absent.
            resultBody = ResultBody.create(item, code, msg);
        } else {
            resultBody = ResultBody.create(code, msg);
        }

        return resultBody;
    }
}
