/*
 * Parses a welfare-list response string into a ResultBody holding WelfareList items, each a plain
 * holder set through its setters and read through its getters. Unlike the wallet-record parser,
 * the items sit directly in the data array rather than in a nested list. Any other shape of data
 * gives a ResultBody with only code and msg.
 */
package com.ixtalor.sdk.data.model;

import com.ixtalor.sdk.data.api.ResultBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WelfareList {

    private String createTime;
    private String deleteTime;
    private int id;
    private String image;
    private int sort;
    private int status;
    private String title;
    private String updateTime;
    private String userName;

    /**
     * new JSONObject throws JSONException for text that is not a JSON object. Absent keys become 0
     * or an empty string through optInt and optString, so a missing deletetime yields an empty
     * deleteTime.
     */
    public static ResultBody<List<WelfareList>> format(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        int code = object.optInt("code");
        String msg = object.optString("msg");
        // An empty data array still takes this branch and returns an empty list; data given as an
        // object or null falls through to the code-and-msg result.
        if (object.has("data") && object.optJSONArray("data") != null) {
            List<WelfareList> list = new ArrayList<>();
            JSONArray array = object.optJSONArray("data");
            // Elements keep their array order in the list, and sort is copied as received, not
            // applied.
            for (int i = 0; i < (array != null ? array.length() : 0); i++) {
                JSONObject jsonObject = array.optJSONObject(i);
                WelfareList item = new WelfareList();
                item.setId(jsonObject.optInt("id"));
                item.setTitle(jsonObject.optString("title"));
                item.setImage(jsonObject.optString("image"));
                // The JSON key user_name feeds userName; every key string here must match the
                // server's exactly or the field silently takes its default.
                item.setUserName(jsonObject.optString("user_name"));
                item.setStatus(jsonObject.optInt("status"));
                item.setCreateTime(jsonObject.optString("createtime"));
                item.setUpdateTime(jsonObject.optString("updatetime"));
                item.setDeleteTime(jsonObject.optString("deletetime"));
                item.setSort(jsonObject.optInt("sort"));
                list.add(item);
            }
            return ResultBody.create(list, code, msg);
        }
        return ResultBody.create(code, msg);
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getDeleteTime() {
        return deleteTime;
    }

    public int getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public int getSort() {
        return sort;
    }

    public int getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public String getUserName() {
        return userName;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setDeleteTime(String deleteTime) {
        this.deleteTime = deleteTime;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
