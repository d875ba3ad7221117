/*
 * Parses a server reply into six counters covering gifts, activities, trading and coupons, and
 * wraps them with the reply's code and msg in a ResultBody. When data is missing or not a JSON
 * object, only code and msg are wrapped. The counters are plain ints that format fills once
 * through the setters.
 */
package com.ixtalor.sdk.data.model;

import com.ixtalor.sdk.data.api.ResultBody;

import org.json.JSONException;
import org.json.JSONObject;

public class GameDiscountCount {

    /**
     * Throws JSONException only when jsonData is not a JSON object. Each counter comes from its
     * own key in data via optInt, so a missing or non-numeric key gives 0. For example,
     * {"data":{"gift_total":12,"coupon_total":3}} yields giftTotal 12, couponTotal 3 and 0 for the
     * other four.
     */
    public static ResultBody<GameDiscountCount> format(String jsonData) throws JSONException {
        JSONObject root = new JSONObject(jsonData);
        int code = root.optInt("code");
        String msg = root.optString("msg");
        ResultBody<GameDiscountCount> resultBody;
        // data must be a JSON object; "data":[] or "data":null takes the else branch, and the
        // result then has no counters.
        if (root.has("data") && root.optJSONObject("data") != null) {
            JSONObject data = root.optJSONObject("data");
            GameDiscountCount count = new GameDiscountCount();
            count.setGiftTotal(data != null ? data.optInt("gift_total") : 0);
            count.setGiftAlreadyTotal(data != null ? data.optInt("gift_already_total") : 0);
            count.setActivityTotal(data != null ? data.optInt("ctivity_total") : 0);
            count.setTradingTotal(data != null ? data.optInt("trading_total") : 0);
            count.setCouponTotal(data != null ? data.optInt("coupon_total") : 0);
            count.setCouponAlreadyTotal(data != null ? data.optInt("coupon_already_total") : 0);
            resultBody = ResultBody.create(count, code, msg);
        } else {
            resultBody = ResultBody.create(code, msg);
        }
        return resultBody;
    }

    /**
     * 礼包总数量
     */
    private int giftTotal;

    /**
     * 礼包已拥有数量
     */
    private int giftAlreadyTotal;

    /**
     * 活动总数量
     */
    private int activityTotal;

    /**
     * 交易总数量
     */
    private int tradingTotal;

    /**
     * 优惠券总数量
     */
    private int couponTotal;

    /**
     * 优惠券已拥有数量
     */
    private int couponAlreadyTotal;

    public int getActivityTotal() {
        return activityTotal;
    }

    public int getCouponAlreadyTotal() {
        return couponAlreadyTotal;
    }

    public int getCouponTotal() {
        return couponTotal;
    }

    public int getGiftAlreadyTotal() {
        return giftAlreadyTotal;
    }

    public int getGiftTotal() {
        return giftTotal;
    }

    public int getTradingTotal() {
        return tradingTotal;
    }

    public void setActivityTotal(int activityTotal) {
        this.activityTotal = activityTotal;
    }

    public void setCouponAlreadyTotal(int couponAlreadyTotal) {
        this.couponAlreadyTotal = couponAlreadyTotal;
    }

    public void setCouponTotal(int couponTotal) {
        this.couponTotal = couponTotal;
    }

    public void setGiftAlreadyTotal(int giftAlreadyTotal) {
        this.giftAlreadyTotal = giftAlreadyTotal;
    }

    public void setGiftTotal(int giftTotal) {
        this.giftTotal = giftTotal;
    }

    public void setTradingTotal(int tradingTotal) {
        this.tradingTotal = tradingTotal;
    }
}
