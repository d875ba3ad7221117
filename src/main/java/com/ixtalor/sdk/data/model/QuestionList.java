/*
 * Represents one question entry and turns a response body into a list of them from
 * data.questionList. format copies id, title, content, description and createtime from each
 * element into a new QuestionList. It passes the list with code and msg to ResultBody.create.
 * Entries can also travel through a Parcel, written and read in the fixed order title, id,
 * content, description, createTime.
 */
package com.ixtalor.sdk.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixtalor.sdk.data.api.ResultBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionList implements Parcelable {
    private String title;
    private int id;
    private String content;
    private String description;
    private String createTime;

    public QuestionList(){}

    /**
     * Must read in exactly the order writeToParcel writes; reordering one side without the other
     * would assign values to the wrong fields.
     */
    protected QuestionList(Parcel in) {
        title = in.readString();
        id = in.readInt();
        content = in.readString();
        description = in.readString();
        createTime = in.readString();
    }

    public static final Creator<QuestionList> CREATOR = new Creator<QuestionList>() {
        @Override
        public QuestionList createFromParcel(Parcel in) {
            return new QuestionList(in);
        }

        @Override
        public QuestionList[] newArray(int size) {
            return new QuestionList[size];
        }
    };

    /**
     * Throws JSONException when body is not a JSON object. Missing code and msg read as 0 and "",
     * and no time field is read.
     */
    public static ResultBody<List<QuestionList>> format(String body) throws JSONException {
        ResultBody<List<QuestionList>> resultBody;
        JSONObject jsonObject = new JSONObject(body);
        int code = jsonObject.optInt("code");
        String msg = jsonObject.optString("msg");
        // Without a data object the result carries only code and msg. A data object with no
        // questionList array still gives an empty list as the payload.
        if (jsonObject.has("data")
                && jsonObject.optJSONObject("data") != null) {
            List<QuestionList> questions = new ArrayList<>();
            JSONObject jData = jsonObject.optJSONObject("data");
            JSONArray questionList = null;
            if (jData != null) {
                questionList = jData.optJSONArray("questionList");
            } else {
                questionList = new JSONArray();
            }
            for(int i = 0; i < (questionList != null ? questionList.length() : 0);i++){
                JSONObject object = questionList.optJSONObject(i);
                QuestionList question = new QuestionList();
                // Missing keys fall back to 0 for id and "" for the string fields, so an element
                // {"id":7} gives id 7 with empty title, content, description and createTime.
                question.setId(object.optInt("id"));
                question.setTitle(object.optString("title"));
                question.setContent(object.optString("content"));
                question.setDescription(object.optString("description"));
                question.setCreateTime(object.optString("createtime"));
                questions.add(question);
            }
            resultBody = ResultBody.create(questions, code, msg);
        } else {
            resultBody = ResultBody.create(code, msg);
        }
        return resultBody;
    }

    @Override
    public int describeContents() {
        return 0;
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

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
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

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeInt(id);
        dest.writeString(content);
        dest.writeString(description);
        dest.writeString(createTime);
    }
}
