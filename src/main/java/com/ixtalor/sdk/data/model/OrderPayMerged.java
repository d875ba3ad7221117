/*
 * Holds one payment share as a code, an amount and an extend id. toConverter serializes a map of
 * such shares into a JSON array string. Each array element carries pay_code, pay_amount and
 * pay_extend_id, and the map keys are not written.
 */
package com.ixtalor.sdk.data.model;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderPayMerged {

  private String payAmount;

  private String payCode;

  private String payExtendId;

  public OrderPayMerged() {
  }

  public OrderPayMerged(String payCode, String payAmount, String payExtendId) {
    this.payCode = payCode;
    this.payAmount = payAmount;
    this.payExtendId = payExtendId;
  }

  /**
   * Uses "" for payExtendId, so pay_extend_id is still present in the serialized object.
   */
  public static OrderPayMerged create(String payCode, String payAmount) {
    return create(payCode, payAmount, "");
  }

  public static OrderPayMerged create(String payCode, String payAmount, String payExtendId) {
    return new OrderPayMerged(payCode, payAmount, payExtendId);
  }

  /**
   * A null map gives "" and an empty map gives "[]". Elements follow the map's own iteration
   * order; an entry whose put throws is printed and dropped, and the remaining entries are still
   * written.
   */
  public static String toConverter(Map<String, OrderPayMerged> payments){
    if(payments == null){
      return "";
    }
    final JSONArray array = new JSONArray();
    for (Map.Entry<String, OrderPayMerged> entry: payments.entrySet()){
      OrderPayMerged orderPayMerged = entry.getValue();
      try {
        JSONObject object = new JSONObject();
          object.put("pay_code", orderPayMerged.getPayCode());
        object.put("pay_amount", orderPayMerged.getPayAmount());
        object.put("pay_extend_id", orderPayMerged.getPayExtendId());
        array.put(object);
      } catch (JSONException e) {
          e.printStackTrace();
      }
    }
    return array.toString();
  }

  public String getPayAmount() {
    return payAmount;
  }

  public String getPayCode() {
    return payCode;
  }

  public String getPayExtendId() {
    return payExtendId;
  }

  public void setPayAmount(String payAmount) {
    this.payAmount = payAmount;
  }

  public void setPayCode(String payCode) {
    this.payCode = payCode;
  }

  public void setPayExtendId(String payExtendId) {
    this.payExtendId = payExtendId;
  }
}
