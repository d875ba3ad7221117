/*
 * Turns a JSON response body into a list of orders, each with its own list of goods. format reads
 * the envelope's code, msg and time, walks data.orderList, copies each element's fields into a new
 * OrderList through its setters, and adds an OrderGoods for each entry of that element's
 * order_goods array. The list goes to ResultBody.create when data is a JSON object; otherwise the
 * result has no payload. getOrderGoodsName reads only the first goods entry.
 */
package com.ixtalor.sdk.data.model;

import com.ixtalor.sdk.data.api.ResultBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderList {

  private String orderNumber;
  private int gameId;
  /**
   * Money amounts are kept as strings exactly as received, so nothing is parsed or rounded here.
   */
  private String orderAmount;
  private int status;
  private String createTime;
  private String payAmount;
  private String icon;
  private int cpId;
  private String gameName;
  /**
   * gameName and game_name are separate fields filled from the distinct keys "gamename" and
   * "game_name"; each getter returns only its own key's value.
   */
  private String nickname;
  private String game_name;
  private List<OrderGoods> orderGoods;
  
  public OrderList(){}

  /**
   * Throws JSONException when body is not a JSON object, or when an orderList element is not an
   * object, because getJSONObject is used for those elements. Missing code, msg or time read as 0,
   * "" and 0.
   */
  public static ResultBody<List<OrderList>> format(String body) throws JSONException {
    ResultBody<List<OrderList>> resultBody;
    JSONObject jsonObject = new JSONObject(body);
    int code = jsonObject.optInt("code");
    String msg = jsonObject.optString("msg");
    long time = jsonObject.optLong("time");
    // A missing data key, or data that is not an object, takes the else branch and gives a
    // ResultBody with no list.
    if (jsonObject.has("data")
        && jsonObject.optJSONObject("data") != null) {
      JSONObject data = jsonObject.optJSONObject("data");
      JSONArray orderList = null;
      if (data != null) {
        orderList = data.optJSONArray("orderList");
      } else {
        orderList = new JSONArray();
      }
      List<OrderList> parsedOrders = new ArrayList<>();
      // A missing or non-array orderList leaves orderList null, so the bound is 0 and an empty
      // list is still returned as the payload.
      for(int i = 0; i < (orderList != null ? orderList.length() : 0); i++){
          JSONObject orderJson = orderList.getJSONObject(i);
          OrderList order = new OrderList();
          order.setOrderNumber(orderJson.optString("ordernumber"));
          order.setGameId(orderJson.optInt("game_id"));
          order.setOrderAmount(orderJson.optString("orderamount"));
          order.setStatus(orderJson.optInt("status"));
          order.setCreateTime(orderJson.optString("createtime"));
          order.setPayAmount(orderJson.optString("payamount"));
          order.setIcon(orderJson.optString("icon"));
          order.setCpId(orderJson.optInt("cp_id"));
          order.setGameName(orderJson.optString("gamename"));
          order.setNickname(orderJson.optString("nickname"));
          order.setGame_name(orderJson.optString("game_name"));
          // order_goods is optional: without it the inner loop runs zero times and the order gets
          // an empty list rather than null.
          JSONArray goods = orderJson.optJSONArray("order_goods");
          List<OrderGoods> goodsList = new ArrayList<>();
          for(int j = 0; j < (goods != null ? goods.length() : 0); j++){
              OrderGoods orderGoods = new OrderGoods();
              JSONObject goodsJson = goods.optJSONObject(j);
              orderGoods.setName(goodsJson.optString("name"));
              orderGoods.setDetails(goodsJson.optString("details"));
              goodsList.add(orderGoods);
          }
          order.setOrderGoods(goodsList);
          parsedOrders.add(order);
      }
      resultBody = ResultBody.create(parsedOrders, code, msg, time);
    } else {
      resultBody = ResultBody.create(code, msg, time);
    }
    return resultBody;
  }
  
  public int getCpId() {
    return cpId;
  }

  public String getCreateTime() {
    return createTime;
  }

  public int getGameId() {
    return gameId;
  }

  public String getGameName() {
    return gameName;
  }

  public String getGame_name() {
    return game_name;
  }

  public String getIcon() {
    return icon;
  }

  public String getNickname() {
    return nickname;
  }

  public String getOrderAmount() {
    return orderAmount;
  }

  public List<OrderGoods> getOrderGoods() {
    return orderGoods;
  }

  /**
   * Returns the first goods entry's name, or "" when the list is null or empty; with goods named
   * "A" then "B" this gives "A".
   */
  public String getOrderGoodsName() {
      return getOrderGoods() != null && getOrderGoods().size() > 0 ? getOrderGoods().get(0).getName() : "";
  }

  public String getOrderNumber() {
    return orderNumber;
  }

  public String getPayAmount() {
    return payAmount;
  }

  public int getStatus() {
    return status;
  }

  public void setCpId(int cpId) {
    this.cpId = cpId;
  }

  public void setCreateTime(String createTime) {
    this.createTime = createTime;
  }

  public void setGameId(int gameId) {
    this.gameId = gameId;
  }

  public void setGameName(String gameName) {
    this.gameName = gameName;
  }

  public void setGame_name(String game_name) {
    this.game_name = game_name;
  }

  public void setIcon(String icon) {
    this.icon = icon;
  }

  public void setNickname(String nickname) {
    this.nickname = nickname;
  }

  public void setOrderAmount(String orderAmount) {
    this.orderAmount = orderAmount;
  }

  public void setOrderGoods(List<OrderGoods> orderGoods) {
    this.orderGoods = orderGoods;
  }

  public void setOrderNumber(String orderNumber) {
    this.orderNumber = orderNumber;
  }

  public void setPayAmount(String payAmount) {
    this.payAmount = payAmount;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  /**
   * One goods line of an order, holding only the name and details strings parsed from each
   * order_goods element.
   */
  public static class OrderGoods {

    private String details;
    private String name;

    public OrderGoods(){}

    public String getDetails() {
      return details;
    }

    public String getName() {
      return name;
    }

    public void setDetails(String details) {
      this.details = details;
    }

    public void setName(String name) {
      this.name = name;
    }
  }
}
