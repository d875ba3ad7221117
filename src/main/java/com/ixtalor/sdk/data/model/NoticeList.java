/*
 * Holds one notice list entry, which can be passed between Android components as a Parcelable. It
 * also parses the notice list response. The static format reads code, msg and a top-level time
 * value, builds one instance per element of data.articleList and returns the list in a ResultBody
 * together with that time. The Parcel constructor and writeToParcel share a fixed field order.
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

/**
 * 信息中心列表
 */
public class NoticeList implements Parcelable {

    private String createTime;// 时间
    private String description;// 描述
    private int id; // ID
    private int isRead; // 是否已读
    private String title;// 标题
    private int type;// 类型

    public NoticeList() {
    }

    /**
     * Reads title, description, id, type, createTime and isRead in the same order writeToParcel
     * writes them. Changing or adding a field in one method without the other shifts every later
     * value.
     */
    protected NoticeList(Parcel in) {
        title = in.readString();
        description = in.readString();
        id = in.readInt();
        type = in.readInt();
        createTime = in.readString();
        isRead = in.readInt();
    }

    /**
     * Android uses this static CREATOR to rebuild instances from a Parcel and to allocate typed
     * arrays.
     */
    public static final Creator<NoticeList> CREATOR = new Creator<NoticeList>() {
        @Override
        public NoticeList createFromParcel(Parcel in) {
            return new NoticeList(in);
        }

        @Override
        public NoticeList[] newArray(int size) {
            return new NoticeList[size];
        }
    };

    public String getCreateTime() {
        return createTime;
    }

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    public int getIsRead() {
        return isRead;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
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

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the object holds only strings and ints, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeInt(id);
        dest.writeInt(type);
        dest.writeString(createTime);
        dest.writeInt(isRead);
    }

    /**
     * Unlike the paged parsers, the payload is the plain list, with no Pair and no total attached.
     */
    public static ResultBody<List<NoticeList>> format(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        int code = jsonObject.optInt("code");
        String msg = jsonObject.optString("msg");
        // optLong gives 0 when the response has no time key, and that value is passed to create in
        // both branches.
        long time = jsonObject.optLong("time");

        ResultBody<List<NoticeList>> resultBody;

        if (jsonObject.has("data") && jsonObject.optJSONObject("data") != null) {
            JSONObject dataObject = jsonObject.optJSONObject("data");
            int total = dataObject != null ? dataObject.optInt("total") : 0;
            int readTotal = dataObject != null ? dataObject.optInt("readTotal") : 0;
            JSONArray array = dataObject != null ? dataObject.optJSONArray("articleList") : new JSONArray();
            List<NoticeList> notices = new ArrayList<>();

            for (int i = 0, count = array != null ? array.length() : 0; i < count; i++) {
                // getJSONObject throws JSONException when an element of articleList is not an
                // object, and format passes that exception to its caller. The JSONObject
                // constructor above throws the same exception for text that is not valid JSON.
                JSONObject object = array.getJSONObject(i);
                NoticeList item = new NoticeList();
                item.setTitle(object.optString("title"));
                item.setDescription(object.optString("description"));
                item.setId(object.optInt("id"));
                item.setType(object.optInt("type"));
                item.setCreateTime(object.optString("createtime"));
                // is_read is stored as the int the server sends, with 0 when the key is missing.
                item.setIsRead(object.optInt("is_read"));
                notices.add(item);
            }

            // For data {"articleList":[{"id":3,"title":"t","is_read":1}]} and a top-level time of
            // 1000, the result has one notice with id 3, title "t" and isRead 1, plus time 1000.
            resultBody = ResultBody.create(notices, code, msg, time);
        } else {
            // Without a usable data object, the three-argument create carries code, msg and time
            // only.
            resultBody = ResultBody.create(code, msg, time);
        }
        return resultBody;
    }
}
