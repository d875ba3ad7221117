/*
 * Holds one trade record and parses a paged trade list response into these objects. The static
 * format follows the same pattern as the coupon and voucher parsers: it reads code and msg, then
 * walks data.list when data is an object. Each element becomes an instance, and the list is
 * returned with data.total as a Pair inside a ResultBody. Unlike those classes, it has no
 * selection flag.
 */
package com.ixtalor.sdk.data.model;

import android.util.Pair;

import com.ixtalor.sdk.data.api.ResultBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameTradeList {

    private String createTime;
    private String features;
    private String gameName;
    private String gameServer;
    private String icon;
    private int id;
    private String orderNumber;
    private String payAmount;
    private String price;
    private String title;

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getFeatures() {
        return features;
    }

    public void setFeatures(String features) {
        this.features = features;
    }

    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public String getGameServer() {
        return gameServer;
    }

    public void setGameServer(String gameServer) {
        this.gameServer = gameServer;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public String getPayAmount() {
        return payAmount;
    }

    public void setPayAmount(String payAmount) {
        this.payAmount = payAmount;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The JSONObject constructor throws JSONException for text that is not valid JSON. The
     * remaining reads use opt methods, which return 0 or an empty string for absent keys.
     */
    public static ResultBody<Pair<Integer, List<GameTradeList>>> format(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        int code = jsonObject.optInt("code");
        String msg = jsonObject.optString("msg");

        ResultBody<Pair<Integer, List<GameTradeList>>> resultBody;

        // data that is absent, JSON null or not an object leads to the result without a Pair.
        if (jsonObject.has("data") && jsonObject.optJSONObject("data") != null) {
            JSONObject dataObject = jsonObject.optJSONObject("data");
            int total = dataObject != null ? dataObject.optInt("total") : 0;
            List<GameTradeList> trades = new ArrayList<>();
            JSONArray array = dataObject != null ? dataObject.optJSONArray("list") : new JSONArray();

            // A missing list array gives count 0, so the Pair holds the server's total with an
            // empty list.
            for (int i = 0, count = array != null ? array.length() : 0; i < count; i++) {
                JSONObject object = array.optJSONObject(i);
                GameTradeList item = new GameTradeList();
                // Two keys use underscores (game_name, game_server) while the rest are run
                // together (payamount, ordernumber, createtime), so each key must be matched
                // exactly when the server format changes.
                item.setGameName(object.optString("game_name"));
                item.setIcon(object.optString("icon"));
                item.setPrice(object.optString("price"));
                item.setPayAmount(object.optString("payamount"));
                item.setTitle(object.optString("title"));
                item.setCreateTime(object.optString("createtime"));
                item.setOrderNumber(object.optString("ordernumber"));
                item.setId(object.optInt("id"));
                item.setGameServer(object.optString("game_server"));
                item.setFeatures(object.optString("features"));
                trades.add(item);
            }

            // For data {"total":1,"list":[{"id":9,"price":"100","payamount":"90"}]}, the payload
            // is Pair(1, [trade with id 9, price "100", payAmount "90", other strings empty]).
            resultBody = ResultBody.create(Pair.create(total, trades), code, msg);
        } else {
            resultBody = ResultBody.create(code, msg);
        }

        return resultBody;
    }
}
