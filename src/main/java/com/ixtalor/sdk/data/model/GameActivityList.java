/*
 * Turns a server JSON reply into a list of activity entries, each of which can be passed between
 * Android components as a Parcelable. format parses the root object and reads code and msg. When
 * data is a JSON object, it walks data's giftList array and copies each element's keys into a new
 * instance through the setters, then wraps the list with code and msg in a ResultBody. The Parcel
 * constructor and writeToParcel must keep the same field order so that a written entry reads back
 * intact.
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

public class GameActivityList implements Parcelable {

    /**
     * Throws JSONException only when jsonData itself is not a JSON object, because every field
     * read uses an opt call: a missing key gives 0 for ints and an empty string for strings. For
     * {"code":0,"msg":"ok","data":{"giftList":[{"id":7}]}} the result holds one entry with id 7,
     * the other ints 0 and the strings empty.
     */
    public static ResultBody<List<GameActivityList>> format(String jsonData) throws JSONException {
        JSONObject root = new JSONObject(jsonData);
        int code = root.optInt("code");
        String msg = root.optString("msg");
        ResultBody<List<GameActivityList>> resultBody;
        // The list branch runs only when data is present and is a JSON object; "data":null or
        // "data":[] both fall through to the two-argument create, which carries no list.
        if (root.has("data") && root.optJSONObject("data") != null) {
            JSONObject data = root.optJSONObject("data");
            JSONArray array = data.optJSONArray("giftList");
            List<GameActivityList> itemData = new ArrayList<>();
            // A missing or non-array giftList leaves array null, and the loop condition then ends
            // at once, giving an empty list instead of an exception.
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                GameActivityList result = new GameActivityList();
                result.setIdentification(item.optString("identification"));
                result.setGameId(item.optInt("game_id"));
                result.setTitle(item.optString("title"));
                result.setId(item.optInt("id"));
                result.setCover(item.optString("cover"));
                result.setIntroduce(item.optString("introduce"));
                result.setLabel(item.optString("label"));
                result.setBtTypeId(item.optInt("bt_type_id"));
                result.setPidType(item.optInt("pid_type"));
                result.setGameName(item.optString("game_name"));
                result.setIcon(item.optString("icon"));
                result.setKeyTag(item.optString("key_tag"));
                result.setTag(item.optString("tag"));
                itemData.add(result);
            }
            resultBody = ResultBody.create(itemData, code, msg);
        } else {
            resultBody = ResultBody.create(code, msg);
        }
        return resultBody;
    }

    /**
     * 活动唯一标识
     */
    private String identification;

    /**
     * 游戏id（官方游戏就是game_id）
     */
    private int gameId;

    /**
     * 活动标题
     */
    private String title;

    /**
     * 活动id
     */
    private int id;

    /**
     * 缩略封面
     */
    private String cover;

    /**
     * 简介
     */
    private String introduce;

    /**
     * 标签
     */
    private String label;

    /**
     * Copied from bt_type_id; stays 0 when that key is absent or not numeric.
     */
    private int btTypeId;

    /**
     * 	1渠道单游 ,2渠道折扣 ,3官方单游 ,4 官方折扣
     */
    private int pidType;

    /**
     * 游戏名称
     */
    private String gameName;

    /**
     * Copied from the icon key; empty string when absent.
     */
    private String icon;

    /**
     * Copied from the key_tag key, kept separate from tag, which comes from the tag key.
     */
    private String keyTag;

    /**
     * 自定义礼包标签
     */
    private String tag;

    /**
     * Reads the thirteen fields in exactly the order writeToParcel writes them, with strings and
     * ints interleaved. Adding, removing or reordering a field on one side but not the other
     * shifts every later read.
     */
    protected GameActivityList(Parcel in) {
        identification = in.readString();
        gameId = in.readInt();
        title = in.readString();
        id = in.readInt();
        cover = in.readString();
        introduce = in.readString();
        label = in.readString();
        btTypeId = in.readInt();
        pidType = in.readInt();
        gameName = in.readString();
        icon = in.readString();
        keyTag = in.readString();
        tag = in.readString();
    }

    /**
     * Used by format; every field stays null or 0 until its setter is called.
     */
    public GameActivityList() {
    }

    /**
     * Required by Parcelable: createFromParcel hands the Parcel to the protected constructor, and
     * newArray only allocates an array of nulls of the requested size.
     */
    public static final Creator<GameActivityList> CREATOR = new Creator<GameActivityList>() {
        @Override
        public GameActivityList createFromParcel(Parcel in) {
            return new GameActivityList(in);
        }

        @Override
        public GameActivityList[] newArray(int size) {
            return new GameActivityList[size];
        }
    };

    /**
     * No field holds a file descriptor, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the read order of the Parcel constructor; flags is not consulted.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(identification);
        dest.writeInt(gameId);
        dest.writeString(title);
        dest.writeInt(id);
        dest.writeString(cover);
        dest.writeString(introduce);
        dest.writeString(label);
        dest.writeInt(btTypeId);
        dest.writeInt(pidType);
        dest.writeString(gameName);
        dest.writeString(icon);
        dest.writeString(keyTag);
        dest.writeString(tag);
    }

    public int getBtTypeId() {
        return btTypeId;
    }

    public String getCover() {
        return cover;
    }

    public int getGameId() {
        return gameId;
    }

    public String getGameName() {
        return gameName;
    }

    public String getIcon() {
        return icon;
    }

    public int getId() {
        return id;
    }

    public String getIdentification() {
        return identification;
    }

    public String getIntroduce() {
        return introduce;
    }

    public String getKeyTag() {
        return keyTag;
    }

    public String getLabel() {
        return label;
    }

    public int getPidType() {
        return pidType;
    }

    public String getTag() {
        return tag;
    }

    public String getTitle() {
        return title;
    }

    public void setBtTypeId(int btTypeId) {
        this.btTypeId = btTypeId;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIdentification(String identification) {
        this.identification = identification;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public void setKeyTag(String keyTag) {
        this.keyTag = keyTag;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPidType(int pidType) {
        this.pidType = pidType;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
