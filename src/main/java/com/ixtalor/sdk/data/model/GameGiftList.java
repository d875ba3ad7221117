/*
 * Parses a gift-package reply into a pair of a total count and a list of gift entries, and makes
 * each entry Parcelable so it can be passed between Android components. format pulls total and the
 * list array from data, fills each entry through the setters, and wraps the pair with code and msg
 * in a ResultBody. The no-argument constructor is private, so other classes obtain entries through
 * format, CREATOR or the protected Parcel constructor. The Parcel constructor and writeToParcel
 * share one field order.
 */
package com.ixtalor.sdk.data.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.ixtalor.sdk.data.api.ResultBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameGiftList implements Parcelable {

    /**
     * total is read from data on its own and is not derived from the list, so it may differ from
     * the list size. For {"data":{"total":25,"list":[{"id":1},{"id":2}]}} the result is Pair(25,
     * two gifts). A missing total gives 0.
     */
    public static ResultBody<Pair<Integer, List<GameGiftList>>> format(String jsonData) throws JSONException {
        JSONObject root = new JSONObject(jsonData);
        int code = root.optInt("code");
        String msg = root.optString("msg");
        ResultBody<Pair<Integer, List<GameGiftList>>> resultBody;
        if (root.has("data") && root.optJSONObject("data") != null) {
            JSONObject data = root.optJSONObject("data");
            int total = data != null ? data.optInt("total") : 0;
            List<GameGiftList> itemData = new ArrayList<>();
            JSONArray array;
            if (data != null) {
                array = data.optJSONArray("list");
            } else {
                array = new JSONArray();
            }
            // A null array gives a loop bound of 0 and therefore an empty list.
            for (int i = 0; i < (array != null ? array.length() : 0); i++) {
                JSONObject item = array.optJSONObject(i);
                GameGiftList gift = new GameGiftList();
                gift.setId(item.optInt("id"));
                gift.setName(item.optString("name"));
                gift.setNum(item.optInt("num"));
                // The key is Instructions with a capital I. optString matches keys by exact case,
                // so a lower-case instructions key would leave this field empty.
                gift.setInstructions(item.optString("Instructions"));
                gift.setStartTime(item.optString("starttime"));
                gift.setEndTime(item.optString("endtime"));
                gift.setContent(item.optString("content"));
                gift.setGameId(item.optInt("game_id"));
                // numgift and gamename are read without underscores, while game_id and gift_status
                // use them.
                gift.setNumGift(item.optInt("numgift"));
                gift.setGameName(item.optString("gamename"));
                gift.setIcon(item.optString("icon"));
                // A missing gift_status gives 0, which the field's convention reads as not
                // claimed.
                gift.setGiftStatus(item.optInt("gift_status"));
                gift.setKey(item.optString("key"));
                itemData.add(gift);

            }
            resultBody = ResultBody.create(Pair.create(total, itemData), code, msg);
        } else {
            resultBody = ResultBody.create(code, msg);
        }
        return resultBody;
    }

    /**
     * 礼包id
     */
    private int id;

    /**
     * 礼包名称
     */
    private String name;

    /**
     * 每天限领数量
     */
    private int num;

    /**
     * 礼包使用说明
     */
    private String instructions;

    /**
     * 领取礼包的开始时间
     */
    private String startTime;

    /**
     * 礼包的到期时间
     */
    private String endTime;

    /**
     * 礼包内容
     */
    private String content;

    /**
     * 游戏id
     */
    private int gameId;

    /**
     * 发放总数量
     */
    private int numGift;

    /**
     * 游戏名称
     */
    private String gameName;

    /**
     * 游戏图标
     */
    private String icon;

    /**
     * 礼包领取状态
     * 0为未领取
     * 1为已领取
     */
    private int giftStatus;

    /**
     * Copied from the key key; empty string when absent.
     */
    private String key;

    /**
     * Reads the thirteen fields in exactly the order writeToParcel writes them. Any change to one
     * method's order or field set must be mirrored in the other, or every later read is shifted.
     */
    protected GameGiftList(Parcel in) {
        id = in.readInt();
        name = in.readString();
        num = in.readInt();
        instructions = in.readString();
        startTime = in.readString();
        endTime = in.readString();
        content = in.readString();
        gameId = in.readInt();
        numGift = in.readInt();
        gameName = in.readString();
        icon = in.readString();
        giftStatus = in.readInt();
        key = in.readString();
    }

    /**
     * Private, so code outside this class cannot create an empty entry directly.
     */
    private GameGiftList() {
    }

    /**
     * Required by Parcelable: createFromParcel delegates to the Parcel constructor, and newArray
     * only allocates an array of nulls.
     */
    public static final Creator<GameGiftList> CREATOR = new Creator<GameGiftList>() {
        @Override
        public GameGiftList createFromParcel(Parcel in) {
            return new GameGiftList(in);
        }

        @Override
        public GameGiftList[] newArray(int size) {
            return new GameGiftList[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This write order is the read contract for the Parcel constructor; flags is not consulted.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(num);
        dest.writeString(instructions);
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeString(content);
        dest.writeInt(gameId);
        dest.writeInt(numGift);
        dest.writeString(gameName);
        dest.writeString(icon);
        dest.writeInt(giftStatus);
        dest.writeString(key);
    }

    public String getContent() {
        return content;
    }

    public String getEndTime() {
        return endTime;
    }

    public int getGameId() {
        return gameId;
    }

    public String getGameName() {
        return gameName;
    }

    public int getGiftStatus() {
        return giftStatus;
    }

    public String getIcon() {
        return icon;
    }

    public int getId() {
        return id;
    }

    public String getInstructions() {
        return instructions;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public int getNum() {
        return num;
    }

    public int getNumGift() {
        return numGift;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public void setGiftStatus(int giftStatus) {
        this.giftStatus = giftStatus;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public void setNumGift(int numGift) {
        this.numGift = numGift;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }
}
