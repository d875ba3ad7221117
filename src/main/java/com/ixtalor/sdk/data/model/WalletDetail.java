/*
 * Holds a user's wallet details, parsed from a response whose data is a single JSON object. format
 * copies nine string values from data through the setters and wraps the result in a ResultBody
 * with the top-level code and msg. A data value that is missing or not an object gives a
 * status-only body. Amounts such as money and usableMoney stay as strings, exactly as sent.
 */
package com.ixtalor.sdk.data.model;

import com.ixtalor.sdk.data.api.ResultBody;

import org.json.JSONException;
import org.json.JSONObject;

public class WalletDetail {

  private String  userAli;
  private String  money;
  private String  userAliName;
  private String  realName;
  private String  idCard;
  private String  payPassword;
  private String  mobile;
  private String  welfare;
  private String  usableMoney;

  public static ResultBody<WalletDetail> format(String json) throws JSONException {
    JSONObject object = new JSONObject(json);

    // Only code and msg are read; no time value is passed to ResultBody for this response.
    final int    code = object.optInt("code");
    final String msg  = object.optString("msg");

    ResultBody<WalletDetail> resultBody;
    // Requires data to be a JSON object. A missing key, a JSON null or an array all skip building
    // a WalletDetail.
    if (object.has("data") && object.optJSONObject("data") != null) {
      JSONObject data      = object.optJSONObject("data");
      WalletDetail detail = new WalletDetail();
      // Every value is read with optString, so absent keys become empty strings and numbers become
      // their text form; for example, money 12.5 is stored as "12.5".
      detail.setUserAli(data != null ? data.optString("userali") : "");
      detail.setMoney(data != null ? data.optString("money") : "");
      detail.setUserAliName(data != null ? data.optString("useraliname") : "");
      detail.setRealName(data != null ? data.optString("realname") : "");
      detail.setIdCard(data != null ? data.optString("idcard") : "");
      detail.setPayPassword(data != null ? data.optString("paypassword") : "");
      detail.setMobile(data != null ? data.optString("mobile") : "");
      detail.setWelfare(data != null ? data.optString("welfare") : "");
      detail.setUsableMoney(data != null ? data.optString("usablemoney") : "");
      // The body carries a single WalletDetail, not a list, unlike the voucher response.
      resultBody = ResultBody.create(detail, code, msg);
    } else {
      resultBody = ResultBody.create(code, msg);
    }

    return resultBody;
  }

  public String getIdCard() {
    return idCard;
  }

  public String getMobile() {
    return mobile;
  }

  public String getMoney() {
    return money;
  }

  public String getPayPassword() {
    return payPassword;
  }

  public String getRealName() {
    return realName;
  }

  public String getUsableMoney() {
    return usableMoney;
  }

  public String getUserAli() {
    return userAli;
  }

  public String getUserAliName() {
    return userAliName;
  }

  public String getWelfare() {
    return welfare;
  }

  public void setIdCard(String idCard) {
    this.idCard = idCard;
  }

  public void setMobile(String mobile) {
    this.mobile = mobile;
  }

  public void setMoney(String money) {
    this.money = money;
  }

  public void setPayPassword(String payPassword) {
    this.payPassword = payPassword;
  }

  public void setRealName(String realName) {
    this.realName = realName;
  }

  public void setUsableMoney(String usableMoney) {
    this.usableMoney = usableMoney;
  }

  public void setUserAli(String userAli) {
    this.userAli = userAli;
  }

  public void setUserAliName(String userAliName) {
    this.userAliName = userAliName;
  }

  public void setWelfare(String welfare) {
    this.welfare = welfare;
  }
}
