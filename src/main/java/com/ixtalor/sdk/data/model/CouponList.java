/*
 * Parses a coupon list reply into CouponList items. Unlike the other replies in this package, data
 * is itself the JSON array and no time is read, so results use the two-argument ResultBody.create.
 * Each array element becomes one item whose fifteen fields are copied from the server keys.
 * Amounts and fees stay as the strings the server sent.
 */
package com.ixtalor.sdk.data.model;

import com.ixtalor.sdk.data.api.ResultBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponList {
    private String timeLimit;
    private String endTimeLimit;
    private String gameName;
    private String name;
    private String gameId;
    /**
     * Parsed with optInt, while gameId is kept as a string.
     */
    private int couponId;
    /**
     * Kept as text, as is startFee, so a caller that needs arithmetic must parse it first.
     */
    private String amount;
    private String startFee;
    private String startTime;
    private String endTime;
    /**
     * The raw int from the status key; no values are interpreted here.
     */
    private int status;
    private String condition;
    private String reasons;
    private String range;
    private String createTime;

    /**
     * Throws JSONException only when json is not a JSON object.
     */
    public static ResultBody<List<CouponList>> format(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        int code = object.optInt("code");
        String msg = object.optString("msg");
        ResultBody<List<CouponList>> result;
        // A data object instead of an array, or no data at all, gives a result with only code and
        // msg; for example {"code":1,"data":{}} yields no list, while {"code":1,"data":[]} yields
        // an empty one.
        if (!object.has("data") || object.optJSONArray("data") == null) {
            result = ResultBody.create(code, msg);
        } else {
            List<CouponList> list = new ArrayList<>();
            JSONArray array = object.optJSONArray("data");
            for (int i = 0; i < (array != null ? array.length() : 0); i++) {
                JSONObject jsonObject = array.optJSONObject(i);
                CouponList couponList = new CouponList();
                // Several keys differ from the field names: time_limit, endtime_limit, game_name,
                // game_id, coupon_id, startfee, starttime, endtime and createtime feed the
                // camel-case fields; a missing key becomes an empty string or 0.
                couponList.setTimeLimit(jsonObject.optString("time_limit"));
                couponList.setEndTimeLimit(jsonObject.optString("endtime_limit"));
                couponList.setGameName(jsonObject.optString("game_name"));
                couponList.setGameId(jsonObject.optString("game_id"));
                couponList.setName(jsonObject.optString("name"));
                couponList.setCouponId(jsonObject.optInt("coupon_id"));
                couponList.setAmount(jsonObject.optString("amount"));
                couponList.setStartFee(jsonObject.optString("startfee"));
                couponList.setStartTime(jsonObject.optString("starttime"));
                couponList.setEndTime(jsonObject.optString("endtime"));
                couponList.setStatus(jsonObject.optInt("status"));
                couponList.setCondition(jsonObject.optString("condition"));
                couponList.setReasons(jsonObject.optString("reasons"));
                couponList.setRange(jsonObject.optString("range"));
                couponList.setCreateTime(jsonObject.optString("createtime"));
                list.add(couponList);
            }
            // The list keeps the array's order, one item per element.
            result = ResultBody.create(list, code, msg);
        }
        return result;
    }

    public String getAmount() {
        return amount;
    }

    public String getCondition() {
        return condition;
    }

    public int getCouponId() {
        return couponId;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getEndTimeLimit() {
        return endTimeLimit;
    }

    public String getGameId() {
        return gameId;
    }

    public String getGameName() {
        return gameName;
    }

    public String getName() {
        return name;
    }

    public String getRange() {
        return range;
    }

    public String getReasons() {
        return reasons;
    }

    public String getStartFee() {
        return startFee;
    }

    public String getStartTime() {
        return startTime;
    }

    public int getStatus() {
        return status;
    }

    public String getTimeLimit() {
        return timeLimit;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public void setCouponId(int couponId) {
        this.couponId = couponId;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setEndTimeLimit(String endTimeLimit) {
        this.endTimeLimit = endTimeLimit;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public void setReasons(String reasons) {
        this.reasons = reasons;
    }

    public void setStartFee(String startFee) {
        this.startFee = startFee;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTimeLimit(String timeLimit) {
        this.timeLimit = timeLimit;
    }
}
