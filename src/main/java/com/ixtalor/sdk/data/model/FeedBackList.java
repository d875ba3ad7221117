/*
 * Parses a feedback list reply into FeedBackList items and makes each item Parcelable so it can
 * travel between Android components. format reads data.opinionList: an absent list gives an empty
 * list, while absent or non-object data gives a result without payload. writeToParcel and the
 * Parcel constructor must agree on field order. Fields are public and named after the server keys.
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
 * 反馈列表
 */
public class FeedBackList implements Parcelable {

    public int id;
    public String message;
    public String createtime;
    public int is_read;
    public int status;

    /**
     * Private, so outside code gets items only from format or through CREATOR.
     */
    private FeedBackList() {

    }

    /**
     * Reads in exactly the order writeToParcel writes: id, message, createtime, is_read, status; a
     * new field must go at the same position in both.
     */
    protected FeedBackList(Parcel in) {
        id = in.readInt();
        message = in.readString();
        createtime = in.readString();
        is_read = in.readInt();
        status = in.readInt();
    }

    public static final Creator<FeedBackList> CREATOR = new Creator<FeedBackList>() {
        @Override
        public FeedBackList createFromParcel(Parcel in) {
            return new FeedBackList(in);
        }

        @Override
        public FeedBackList[] newArray(int size) {
            return new FeedBackList[size];
        }
    };

    public static ResultBody<List<FeedBackList>> format(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        int code = object.optInt("code");
        String msg = object.optString("msg");
        long time = object.optLong("time");
        ResultBody<List<FeedBackList>> result;
        if (!object.has("data") || object.optJSONObject("data") == null) {
            result = ResultBody.create(code, msg, time);
        } else {
            JSONObject data = object.optJSONObject("data");
            // Without an opinionList array, array is null, the loop runs zero times and the result
            // holds an empty list.
            JSONArray array = data != null ? data.optJSONArray("opinionList") : new JSONArray();
            List<FeedBackList> list = new ArrayList<>();
            for (int i = 0; i < (array != null ? array.length() : 0); i++) {
                // getJSONObject throws JSONException for an element that is not an object, and
                // that stops the whole parse.
                JSONObject item = array.getJSONObject(i);
                FeedBackList feedBackBean = new FeedBackList();
                feedBackBean.setId(item.optInt("id"));
                feedBackBean.setMessage(item.optString("message"));
                // status and is_read are kept as the raw ints sent by the server.
                feedBackBean.setStatus(item.optInt("status"));
                feedBackBean.setCreatetime(item.optString("createtime"));
                feedBackBean.setIs_read(item.optInt("is_read"));
                list.add(feedBackBean);
            }
            result = ResultBody.create(list, code, msg, time);
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCreatetime() {
        return createtime;
    }

    public int getId() {
        return id;
    }

    public int getIs_read() {
        return is_read;
    }

    public String getMessage() {
        return message;
    }

    public int getStatus() {
        return status;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIs_read(int is_read) {
        this.is_read = is_read;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // The label reads FeedBackBean, not the class name.
        return "FeedBackBean{" +
                "id=" + id +
                ", message='" + message + '\'' +
                ", createtime='" + createtime + '\'' +
                ", is_read=" + is_read +
                ", status=" + status +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with the Parcel constructor's read order.
        dest.writeInt(id);
        dest.writeString(message);
        dest.writeString(createtime);
        dest.writeInt(is_read);
        dest.writeInt(status);
    }
}
