/*
 * Holds one coupon entry and parses a paged coupon list response into these objects. The static
 * format reads code and msg from the top level. When data is a JSON object, it walks data.list,
 * copying each element into a new instance, and wraps data.total and the list in a Pair inside a
 * ResultBody. Every field except isSelected is filled only by format; isSelected starts false and
 * changes only through setSelected.
 */
package com.ixtalor.sdk.data.model;

import android.util.Pair;

import com.ixtalor.sdk.data.api.ResultBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameRechargeUseCoupon {

    private String amount;
    private String createTime;
    private String desc;
    private String endTime;
    private String expire;
    private int id;
    private String money;
    private String name;
    private String range;
    private String reasons;
    private String startFee;
    private String startTime;
    private boolean isSelected;

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getExpire() {
        return expire;
    }

    public void setExpire(String expire) {
        this.expire = expire;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public String getReasons() {
        return reasons;
    }

    public void setReasons(String reasons) {
        this.reasons = reasons;
    }

    public String getStartFee() {
        return startFee;
    }

    public void setStartFee(String startFee) {
        this.startFee = startFee;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    /**
     * The JSONObject constructor throws JSONException when json is not valid JSON. Every later
     * read uses opt methods, which return 0 for a missing int key and an empty string for a
     * missing string key.
     */
    public static ResultBody<Pair<Integer, List<GameRechargeUseCoupon>>> format(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        int code = jsonObject.optInt("code");
        String msg = jsonObject.optString("msg");

        ResultBody<Pair<Integer, List<GameRechargeUseCoupon>>> resultBody;

        // Both checks send a data value that is absent, JSON null or not an object (for example
        // "data": [] or "data": "x") to the else branch, so a Pair payload is built only when data
        // is an object.
        if (jsonObject.has("data") && jsonObject.optJSONObject("data") != null) {
            JSONObject dataObject = jsonObject.optJSONObject("data");
            // total comes from the server and is not checked against the list size, so it may
            // differ from coupons.size().
            int total = dataObject != null ? dataObject.optInt("total") : 0;
            List<GameRechargeUseCoupon> coupons = new ArrayList<>();
            JSONArray array = dataObject != null ? dataObject.optJSONArray("list") : new JSONArray();

            // count is 0 when data has no list array, so {"total":3} yields Pair(3, empty list).
            // Otherwise the loop adds elements in the server's order.
            for (int i = 0, count = array != null ? array.length() : 0; i < count; i++) {
                JSONObject object = array.optJSONObject(i);
                GameRechargeUseCoupon item = new GameRechargeUseCoupon();
                // The JSON keys are lower case without separators, so camel-case fields come from
                // keys such as startfee, starttime and createtime. A key missing from an element
                // leaves 0 or an empty string.
                item.setId(object.optInt("id"));
                item.setAmount(object.optString("amount"));
                item.setStartFee(object.optString("startfee"));
                item.setStartTime(object.optString("starttime"));
                item.setEndTime(object.optString("endtime"));
                item.setReasons(object.optString("reasons"));
                item.setRange(object.optString("range"));
                item.setCreateTime(object.optString("createtime"));
                item.setExpire(object.optString("expire"));
                item.setMoney(object.optString("money"));
                item.setName(object.optString("name"));
                item.setDesc(object.optString("desc"));
                coupons.add(item);
            }

            // For {"code":0,"msg":"ok","data":{"total":10,"list":[{"id":7,"startfee":"50"}]}}, the
            // result carries code 0, msg "ok" and Pair(10, [coupon with id 7, startFee "50" and
            // every other string empty]).
            resultBody = ResultBody.create(Pair.create(total, coupons), code, msg);
        } else {
            // Without a usable data object, only code and msg are passed on, through the
            // two-argument create, so no Pair is built.
            resultBody = ResultBody.create(code, msg);
        }

        return resultBody;
    }
}
