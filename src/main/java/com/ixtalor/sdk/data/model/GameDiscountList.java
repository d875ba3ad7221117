/*
 * Parses a coupon-list reply into a pair of a display flag and a list of coupon entries, wrapped
 * with code and msg in a ResultBody. format reads is_app_show and the list array from data and
 * builds one instance per array element through the setters. getEndTime and getTimeLimit put an
 * empty string in place of values that TextHelper reports as empty; the other getters return the
 * stored value as it is. toString prints every field.
 */
package com.ixtalor.sdk.data.model;

import android.util.Pair;

import com.ixtalor.core.util.TextHelper;
import com.ixtalor.sdk.data.api.ResultBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameDiscountList {

    /**
     * Pair.first is is_app_show and Pair.second is the coupon list. For
     * {"code":0,"data":{"is_app_show":true,"list":[{"id":3,"amount":"5"}]}} the result is
     * Pair(true, one coupon with id 3 and amount "5"). Throws JSONException only when jsonData is
     * not a JSON object.
     */
    public static ResultBody<Pair<Boolean, List<GameDiscountList>>> format(String jsonData) throws JSONException {
        JSONObject root = new JSONObject(jsonData);
        int code = root.optInt("code");
        String msg = root.optString("msg");
        ResultBody<Pair<Boolean, List<GameDiscountList>>> resultBody;
        // When data is null or not a JSON object, the result carries only code and msg, with no
        // pair.
        if (root.has("data") && root.optJSONObject("data") != null) {
            JSONObject data = root.optJSONObject("data");
            // optBoolean gives false when is_app_show is absent, so a reply without the flag reads
            // as not shown.
            boolean is_app_show = data != null && data.optBoolean("is_app_show");
            List<GameDiscountList> itemData = new ArrayList<>();
            JSONArray array;
            if (data != null) {
                array = data.optJSONArray("list");
            } else {
                array = new JSONArray();
            }
            // A missing or non-array list leaves array null, which makes the loop bound 0 and the
            // list empty.
            for (int i = 0; i < (array != null ? array.length() : 0); i++) {
                JSONObject item = array.optJSONObject(i);
                GameDiscountList discount = new GameDiscountList();
                discount.setId(item.optInt("id"));
                discount.setName(item.optString("name"));
                // amount and threshold are kept as strings, not parsed into numbers; optString
                // turns a numeric JSON value into its text.
                discount.setAmount(item.optString("amount"));
                discount.setThreshold(item.optString("threshold"));
                // The server keys begintime, closetime and endtime are all lower case with no
                // separator, and each maps to its camel-case setter.
                discount.setBeginTime(item.optString("begintime"));
                discount.setCloseTime(item.optString("closetime"));
                discount.setStatus(item.optInt("status"));
                discount.setStock(item.optInt("stock"));
                discount.setTotal(item.optInt("total"));
                discount.setGameIds(item.optString("game_ids"));
                discount.setPeriodType(item.optInt("period_type"));
                discount.setPeriod(item.optString("period"));
                discount.setTimeLimit(item.optString("time_limit"));
                // is_receive is stored as an int; 0 when absent.
                discount.setIsReceive(item.optInt("is_receive"));
                discount.setRange(item.optString("range"));
                discount.setEndTime(item.optString("endtime"));
                itemData.add(discount);

            }
            resultBody = ResultBody.create(Pair.create(is_app_show, itemData), code, msg);
        } else {
            resultBody = ResultBody.create(code, msg);
        }
        return resultBody;
    }

    /**
     * 优惠券id
     */
    private int id;

    /**
     * 优惠券名称
     */
    private String name;

    /**
     * 优惠券金额
     */
    private String amount;

    /**
     * 最低消费满多少才能用
     */
    private String threshold;

    /**
     * 领取开始时间
     */
    private String beginTime;

    /**
     * 领取结束时间
     */
    private String closeTime;
    /**
     * 活动状态
     */
    private int status;
    /**
     * 优惠券库存
     */
    private int stock;
    /**
     * 发放总数量
     */
    private int total;
    /**
     * 适用游戏id
     */
    private String gameIds;
    /**
     * 优惠券使用有效期时间类型
     * 1.固定时间,2.领取后x天有效,3.固定结束时间
     */
    private int periodType;
    /**
     * 优惠券使用有效期时间
     * 固定时间：领取当日为第0天
     * 确定天数：从领取的一天以后算第1天
     */
    private String period;
    /**
     * 优惠券使用时间段
     */
    private String timeLimit;
    /**
     * 是否领取
     */
    private int isReceive;
    /**
     * 适用情况
     */
    private String range;
    /**
     * 优惠券使用的到期时间
     */
    private String endTime;

    public String getAmount() {
        return amount;
    }

    public String getBeginTime() {
        return beginTime;
    }

    public String getCloseTime() {
        return closeTime;
    }

    /**
     * Returns the stored endTime only when TextHelper.isNotEmpty accepts it; otherwise returns the
     * literal empty string.
     */
    public String getEndTime() {
        return TextHelper.isNotEmpty(endTime) ? endTime : "";
    }

    public String getGameIds() {
        return gameIds;
    }

    public int getId() {
        return id;
    }

    public int getIsReceive() {
        return isReceive;
    }

    public String getName() {
        return name;
    }

    public String getPeriod() {
        return period;
    }

    public int getPeriodType() {
        return periodType;
    }

    public String getRange() {
        return range;
    }

    public int getStatus() {
        return status;
    }

    public int getStock() {
        return stock;
    }

    public String getThreshold() {
        return threshold;
    }

    /**
     * Same substitution as getEndTime, applied to timeLimit.
     */
    public String getTimeLimit() {
        return TextHelper.isNotEmpty(timeLimit) ? timeLimit : "";
    }

    public int getTotal() {
        return total;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    public void setCloseTime(String closeTime) {
        this.closeTime = closeTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setGameIds(String gameIds) {
        this.gameIds = gameIds;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIsReceive(int isReceive) {
        this.isReceive = isReceive;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public void setPeriodType(int periodType) {
        this.periodType = periodType;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setStock(int stock) {
        this.stock = stock;
    }

    public void setThreshold(String threshold) {
        this.threshold = threshold;
    }

    public void setTimeLimit(String timeLimit) {
        this.timeLimit = timeLimit;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * Lists all sixteen fields and quotes the string ones. It reads the raw fields, so endTime and
     * timeLimit appear without the empty-string substitution their getters apply.
     */
    @Override
    public String toString() {
        return "{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", amount='" + amount + '\'' +
                ", threshold='" + threshold + '\'' +
                ", beginTime='" + beginTime + '\'' +
                ", closeTime='" + closeTime + '\'' +
                ", status=" + status +
                ", stock=" + stock +
                ", total=" + total +
                ", gameIds='" + gameIds + '\'' +
                ", periodType=" + periodType +
                ", period='" + period + '\'' +
                ", timeLimit='" + timeLimit + '\'' +
                ", isReceive=" + isReceive +
                ", range='" + range + '\'' +
                ", endTime='" + endTime + '\'' +
                '}';
    }
}
