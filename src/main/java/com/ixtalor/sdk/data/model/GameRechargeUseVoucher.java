/*
 * Holds one voucher entry and parses a paged voucher list response into these objects. The static
 * format takes code and msg from the top level and, when data is an object, turns each element of
 * data.list into an instance. It pairs that list with data.total inside a ResultBody. As with
 * coupons, isSelected is never read from JSON; it stays false until setSelected is called.
 */
package com.ixtalor.sdk.data.model;

import android.util.Pair;

import com.ixtalor.sdk.data.api.ResultBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameRechargeUseVoucher {

    private String balance;
    private String createTime;
    private String endTime;
    private String expire;
    private int gameId;
    private int id;
    private String money;
    private String name;
    private String orderNumber;
    private String startTime;
    private String surplusBalance;
    private boolean isSelected;

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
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

    public int getGameId() {
        return gameId;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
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

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getSurplusBalance() {
        return surplusBalance;
    }

    public void setSurplusBalance(String surplusBalance) {
        this.surplusBalance = surplusBalance;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    /**
     * The JSONObject constructor throws JSONException when json is not valid JSON. All later reads
     * use opt methods, so a missing key gives 0 or an empty string rather than an exception.
     */
    public static ResultBody<Pair<Integer, List<GameRechargeUseVoucher>>> format(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        int code = jsonObject.optInt("code");
        String msg = jsonObject.optString("msg");

        ResultBody<Pair<Integer, List<GameRechargeUseVoucher>>> resultBody;

        // A data value that is missing, JSON null or not an object (such as an array) skips list
        // building and falls to the code-and-message result.
        if (jsonObject.has("data") && jsonObject.optJSONObject("data") != null) {
            JSONObject dataObject = jsonObject.optJSONObject("data");
            int total = dataObject != null ? dataObject.optInt("total") : 0;
            List<GameRechargeUseVoucher> vouchers = new ArrayList<>();
            JSONArray array = dataObject != null ? dataObject.optJSONArray("list") : new JSONArray();

            // A missing or non-array list gives count 0 and an empty voucher list, while total is
            // still taken from data.
            for (int i = 0, count = array != null ? array.length() : 0; i < count; i++) {
                JSONObject object = array.optJSONObject(i);
                GameRechargeUseVoucher item = new GameRechargeUseVoucher();
                // Keys are mostly lower-case run-together forms of the field names
                // (surplusbalance, ordernumber). game_id is the only key here with an underscore,
                // and it is read as an int like id.
                item.setId(object.optInt("id"));
                item.setStartTime(object.optString("starttime"));
                item.setEndTime(object.optString("endtime"));
                item.setBalance(object.optString("balance"));
                item.setSurplusBalance(object.optString("surplusbalance"));
                item.setOrderNumber(object.optString("ordernumber"));
                item.setCreateTime(object.optString("createtime"));
                item.setGameId(object.optInt("game_id"));
                item.setExpire(object.optString("expire"));
                item.setMoney(object.optString("money"));
                item.setName(object.optString("name"));
                vouchers.add(item);
            }
            // For data {"total":2,"list":[{"id":4,"balance":"30","surplusbalance":"12"}]}, the
            // payload is Pair(2, [voucher with id 4, balance "30", surplusBalance "12", gameId
            // 0]).
            resultBody = ResultBody.create(Pair.create(total, vouchers), code, msg);
        } else {
            // Only code and msg reach the result here, through the two-argument create.
            resultBody = ResultBody.create(code, msg);
        }
        return resultBody;
    }
}
