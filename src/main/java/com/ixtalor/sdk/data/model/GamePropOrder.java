/*
 * Parses the reply to a prop-order request into an order holding amounts, the game icon, an app
 * discount and two lists of payment options. The order is wrapped in a ResultBody together with
 * the reply's code, msg and time. balance and app_discount are read with get calls, so a data
 * object that lacks either makes format throw JSONException instead of returning a result. The two
 * payment arrays go through the same loop body to build PayList items.
 */
package com.ixtalor.sdk.data.model;

import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.model.PayMethodOptions.PayList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 道具下单
 */
public class GamePropOrder {

    /**
     * time comes from the root via optLong, so it is 0 when absent; it is passed on both branches,
     * unlike the other parsers' two- and three-argument creates.
     */
    public static ResultBody<GamePropOrder> format(String jsonData) throws JSONException {
        JSONObject root = new JSONObject(jsonData);
        int code = root.optInt("code");
        String msg = root.optString("msg");
        long time = root.optLong("time");
        ResultBody<GamePropOrder> resultBody;
        if (root.has("data") && root.optJSONObject("data") != null) {
            JSONObject data = root.optJSONObject("data");
            GamePropOrder order = new GamePropOrder();
            order.setGameIcon(data.optString("game_icon"));
            order.setOrderNumber(data.optString("ordernumber"));
            order.setMoney(data.optString("money"));
            order.setWelfare(data.optString("welfare"));
            // getString throws JSONException when balance is missing, while the keys read just
            // above fall back to an empty string.
            order.setBalance(data.getString("balance"));
            // getJSONObject throws when app_discount is missing or not an object. Inside it,
            // pay_extend_id falls back to 0 and value falls back to an empty string.
            JSONObject app_discount = data.getJSONObject("app_discount");
            AppDiscount discount = new AppDiscount(app_discount.optInt("pay_extend_id"), app_discount.optString("value"));
            order.setAppDiscount(discount);
            List<PayList> itemData=new ArrayList<>();
            JSONArray payList = data.optJSONArray("payList");
            // A missing payList leaves the loop without iterations, so the order still receives an
            // empty, non-null list.
            for (int i = 0; payList != null && i < payList.length(); i++) {
                // getJSONObject(i) throws JSONException when an element is not an object, which
                // aborts the whole parse.
                JSONObject item=payList.getJSONObject(i);
                PayList payItem = new PayList();
                payItem.setPayCode(item.optString("pay_code"));
                payItem.setPayCodeName(item.optString("pay_code_name"));
                // pay_status is read as a boolean and is false when absent.
                payItem.setPayStatus(item.optBoolean("pay_status"));
                payItem.setIcon(item.optString("icon"));
                itemData.add(payItem);
            }
            order.setPayList(itemData);
            List<PayList> extendPayItems=new ArrayList<>();
            // Parsed exactly like payList but into a separate list; each list keeps the server's
            // element order.
            JSONArray payListExtend = data.optJSONArray("payListExtend");
            for (int i = 0; payListExtend != null && i < payListExtend.length(); i++) {
                JSONObject item=payListExtend.getJSONObject(i);
                PayList payItem = new PayList();
                payItem.setPayCode(item.optString("pay_code"));
                payItem.setPayCodeName(item.optString("pay_code_name"));
                payItem.setPayStatus(item.optBoolean("pay_status"));
                payItem.setIcon(item.optString("icon"));
                extendPayItems.add(payItem);
            }
            order.setPayListExtend(extendPayItems);
            resultBody = ResultBody.create(order, code, msg, time);
        } else {
            resultBody = ResultBody.create(code, msg, time);
        }
        return resultBody;
    }

    /**
     * null until setAppDiscount is called; format sets it on every order it returns.
     */
    private AppDiscount appDiscount;

    /**
     * 游戏图标
     */
    private String gameIcon;

    /**
     * 订单号
     */
    private String orderNumber;

    /**
     * 总金额
     */
    private String money;

    /**
     * 折扣
     */
    private String welfare;

    /**
     * 平台币
     */
    private String balance;

    /**
     * format always sets this to a list, which may be empty.
     */
    private List<PayList> payList;

    /**
     * Filled from payListExtend in the same way as payList; format always sets it to a list.
     */
    private List<PayList> payListExtend;

    /**
     * Mutable holder pairing an extend id, read from pay_extend_id, with a string value.
     */
    public static class AppDiscount{
        private int payExtendId;
        private String value;

        public AppDiscount(int payExtendId, String value) {
            this.payExtendId = payExtendId;
            this.value = value;
        }

        public int getPayExtendId() {
            return payExtendId;
        }

        public String getValue() {
            return value;
        }

        public void setPayExtendId(int payExtendId) {
            this.payExtendId = payExtendId;
        }

        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return "{" +
                    "payExtendId=" + payExtendId +
                    ", value='" + value + '\'' +
                    '}';
        }
    }


    public AppDiscount getAppDiscount() {
        return appDiscount;
    }

    public String getBalance() {
        return balance;
    }

    public String getGameIcon() {
        return gameIcon;
    }

    public String getMoney() {
        return money;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public List<PayList> getPayList() {
        return payList;
    }

    public List<PayList> getPayListExtend() {
        return payListExtend;
    }

    public String getWelfare() {
        return welfare;
    }

    public void setAppDiscount(AppDiscount appDiscount) {
        this.appDiscount = appDiscount;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public void setGameIcon(String gameIcon) {
        this.gameIcon = gameIcon;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public void setPayList(List<PayList> payList) {
        this.payList = payList;
    }

    public void setPayListExtend(List<PayList> payListExtend) {
        this.payListExtend = payListExtend;
    }

    public void setWelfare(String welfare) {
        this.welfare = welfare;
    }

    /**
     * The nested lists print through List.toString, which calls each PayList item's own toString.
     */
    @Override
    public String toString() {
        return "{" +
                "appDiscount=" + appDiscount.toString() +
                ", gameIcon='" + gameIcon + '\'' +
                ", orderNumber='" + orderNumber + '\'' +
                ", money='" + money + '\'' +
                ", welfare='" + welfare + '\'' +
                ", balance='" + balance + '\'' +
                ", payList=" + payList +
                ", payListExtend=" + payListExtend +
                '}';
    }
}
