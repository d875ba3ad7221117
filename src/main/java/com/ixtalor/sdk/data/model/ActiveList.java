/*
 * Parses a list reply into ActiveList items and lets each item travel through a Parcel between
 * Android components. format reads data.list and builds one item per element. writeToParcel and
 * the Parcel constructor move the six fields in one fixed order. The no-argument constructor is
 * private, so outside code gets items only from format or through CREATOR.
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

public class ActiveList implements Parcelable {
    private String title;
    private String description;
    private int id;
    private int type;
    private String createTime;
    private int isRead;

    private ActiveList() {

    }

    /**
     * Reads in exactly the order writeToParcel writes: title, description, id, type, createTime,
     * isRead; a new field must go at the same position in both.
     */
    protected ActiveList(Parcel in) {
        title = in.readString();
        description = in.readString();
        id = in.readInt();
        type = in.readInt();
        createTime = in.readString();
        isRead = in.readInt();
    }

    /**
     * Parcelable needs this so Parcel and Bundle can rebuild single items and arrays of them.
     */
    public static final Creator<ActiveList> CREATOR = new Creator<ActiveList>() {
        @Override
        public ActiveList createFromParcel(Parcel in) {
            return new ActiveList(in);
        }

        @Override
        public ActiveList[] newArray(int size) {
            return new ActiveList[size];
        }
    };

    public static ResultBody<List<ActiveList>> format(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        int code = object.optInt("code");
        String msg = object.optString("msg");
        long time = object.optLong("time");
        ResultBody<List<ActiveList>> result;
        if (!object.has("data") || object.optJSONObject("data") == null) {
            result = ResultBody.create(code, msg, time);
        } else {
            JSONObject data = object.optJSONObject("data");
            // A data object without a list array leaves array null; the loop then runs zero times
            // and the result holds an empty list rather than no payload.
            JSONArray array = data != null ? data.optJSONArray("list") : new JSONArray();
            List<ActiveList> list = new ArrayList<>();
            for (int i = 0; i < (array != null ? array.length() : 0); i++) {
                // getJSONObject throws JSONException when an element is not an object, and that
                // stops the whole parse through format's throws clause.
                JSONObject details = array.getJSONObject(i);
                ActiveList activeList = new ActiveList();
                activeList.setTitle(details.optString("title"));
                activeList.setDescription(details.optString("description"));
                activeList.setId(details.optInt("id"));
                activeList.setType(details.optInt("type"));
                activeList.setCreateTime(details.optString("createtime"));
                // is_read is kept as the raw int sent by the server.
                activeList.setIsRead(details.optInt("is_read"));
                list.add(activeList);
            }
            result = ResultBody.create(list, code, msg, time);
        }
        return result;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no special objects such as file descriptors.
        return 0;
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
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with the Parcel constructor, which reads the same six values in this
        // order.
        dest.writeString(title);
        dest.writeString(description);
        dest.writeInt(id);
        dest.writeInt(type);
        dest.writeString(createTime);
        dest.writeInt(isRead);
    }

}
