/*
 * Parses a wallet-record response string into a ResultBody holding a list of WalletRecordList
 * items, each a plain holder filled through its setters and read back through its getters. The
 * top-level code and msg are always copied. The items come from the list array nested inside the
 * data object. A response without a data object yields a ResultBody with no list at all.
 */
package com.ixtalor.sdk.data.model;

import com.ixtalor.sdk.data.api.ResultBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance per element of data.list; ids and the money type are ints, while amounts, times and
 * the welfare value are kept as the strings received.
 */
public class WalletRecordList {

    private String amount;
    private String createTime;
    private int id;
    private int moneyType;
    private String orderNumber;
    private String title;
    private int transactionMoneyRecordsId;
    private String transactionMoneyRecordsType;
    private String type;
    private int userId;
    private String welfare;// 福利币额度

    /**
     * Throws JSONException only when the whole string is not a JSON object. Missing fields fall
     * back to the org.json defaults, 0 for optInt and an empty string for optString, so an element
     * with no id gives id 0.
     */
    public static ResultBody<List<WalletRecordList>> format(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        int code = object.optInt("code");
        String msg = object.optString("msg");
        // Only an object under data takes this branch; if data is absent, null or an array, the
        // result carries code and msg but no list.
        if (object.has("data") && object.optJSONObject("data") != null) {
            JSONObject dataObject = object.optJSONObject("data");
            List<WalletRecordList> list = new ArrayList<>();
            JSONArray array;
            if (dataObject != null) {
                array = dataObject.optJSONArray("list");
            } else {
                array = new JSONArray();
            }
            // When data has no list array the bound is 0, so the result holds an empty list rather
            // than none; for example, data {} returns an empty list with the parsed code and msg.
            for (int i = 0; i < (array != null ? array.length() : 0); i++) {
                JSONObject recordJson = array.optJSONObject(i);
                WalletRecordList item = new WalletRecordList();
                item.setId(recordJson.optInt("id"));
                item.setAmount(recordJson.optString("amount"));
                item.setUserId(recordJson.optInt("user_id"));
                item.setType(recordJson.optString("type"));
                item.setTransactionMoneyRecordsType(recordJson.optString("transaction_money_records_type"));
                item.setTransactionMoneyRecordsId(recordJson.optInt("transaction_money_records_id"));
                // Keys are mapped by hand, including run-together names such as createtime and
                // ordernumber, so a key the server renames comes through as the default value
                // instead of failing.
                item.setCreateTime(recordJson.optString("createtime"));
                item.setWelfare(recordJson.optString("welfare")); // 福利币额度
                item.setOrderNumber(recordJson.optString("ordernumber"));
                item.setMoneyType(recordJson.optInt("money_type"));
                item.setTitle(recordJson.optString("title"));
                list.add(item);
            }
            return ResultBody.create(list, code, msg);
        }
        return ResultBody.create(code, msg);
    }

    public String getAmount() {
        return amount;
    }

    public String getCreateTime() {
        return createTime;
    }

    public int getId() {
        return id;
    }

    public int getMoneyType() {
        return moneyType;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getTitle() {
        return title;
    }

    public int getTransactionMoneyRecordsId() {
        return transactionMoneyRecordsId;
    }

    public String getTransactionMoneyRecordsType() {
        return transactionMoneyRecordsType;
    }

    public String getType() {
        return type;
    }

    public int getUserId() {
        return userId;
    }

    public String getWelfare() {
        return welfare;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMoneyType(int moneyType) {
        this.moneyType = moneyType;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTransactionMoneyRecordsId(int transactionMoneyRecordsId) {
        this.transactionMoneyRecordsId = transactionMoneyRecordsId;
    }

    public void setTransactionMoneyRecordsType(String transactionMoneyRecordsType) {
        this.transactionMoneyRecordsType = transactionMoneyRecordsType;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setWelfare(String welfare) {
        this.welfare = welfare;
    }
}
