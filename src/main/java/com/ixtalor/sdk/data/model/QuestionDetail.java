/*
 * Parses a response body into a single question detail read from data.question. format takes code
 * and msg from the envelope and copies title, content, description, type and createtime into a new
 * QuestionDetail. It passes the detail with code and msg to ResultBody.create, and unlike the
 * order parsers it reads no time field.
 */
package com.ixtalor.sdk.data.model;

import com.ixtalor.sdk.data.api.ResultBody;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionDetail {
    private String title;
    private String content;
    private String description;
    private int type;
    private String createTime;

    /**
     * The JSONException comes from parsing body; the later reads use opt methods, which do not
     * throw it. Missing code and msg read as 0 and "".
     */
    public static ResultBody<QuestionDetail> format(String body) throws JSONException {
        ResultBody<QuestionDetail> resultBody;
        JSONObject jsonObject = new JSONObject(body);
        int code = jsonObject.optInt("code");
        String msg = jsonObject.optString("msg");
        // When data is missing or not an object, the result carries only code and msg and no
        // QuestionDetail.
        if (jsonObject.has("data")
                && jsonObject.optJSONObject("data") != null) {
            JSONObject data = jsonObject.optJSONObject("data");
            JSONObject question = null;
            if (data != null) {
                // optJSONObject returns null when "question" is missing or not an object, and an
                // empty object is used in that case.
                question = data.optJSONObject("question");
                if (question == null) {
                    question = new JSONObject();
                }
            } else {
                question = new JSONObject();
            }
            // With an empty question object every string field becomes "" and type becomes 0, so a
            // present data object always gives a detail.
            QuestionDetail detail = new QuestionDetail();
            detail.setTitle(question.optString("title"));
            detail.setContent(question.optString("content"));
            detail.setDescription(question.optString("description"));
            detail.setType(question.optInt("type"));
            detail.setCreateTime(question.optString("createtime"));
            resultBody = ResultBody.create(detail, code, msg);
        } else {
            resultBody = ResultBody.create(code, msg);
        }
        return resultBody;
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
