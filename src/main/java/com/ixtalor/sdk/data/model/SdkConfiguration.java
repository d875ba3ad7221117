/*
 * Holds the SDK configuration sent by the server and lets it pass between Android components as a
 * Parcelable. format turns the response JSON into a ResultBody. The top-level code, msg and time
 * are always read, and a SdkConfiguration is built only when data is present as a JSON object.
 * Each value is copied from that object through its setter. writeToParcel and the Parcel
 * constructor carry the same nine fields in the same order.
 */
package com.ixtalor.sdk.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixtalor.sdk.data.api.ResultBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取SDK配置信息功能相关的实体类。
 */
public class SdkConfiguration implements Parcelable {


  /**
   * Status-like values are plain ints filled with optInt, so a key that is missing or cannot be
   * read as a number becomes 0.
   */
  private int idCardStatus;
  /**
   * String values are filled with optString, so an absent key gives an empty string rather than
   * null.
   */
  private String idCard;
  private String realName;
  private String pi;
  private int realStatus;
  private int isReport;
  private int visitorTimeOut;
  private int visitors;
  private int type;

  public SdkConfiguration() {
  }

  /**
   * Reads must follow writeToParcel exactly in order and type. A Parcel has no field names, so one
   * mismatch shifts every later value.
   */
  protected SdkConfiguration(Parcel in) {
    idCardStatus = in.readInt();
    idCard = in.readString();
    realName = in.readString();
    pi = in.readString();
    realStatus = in.readInt();
    isReport = in.readInt();
    visitorTimeOut = in.readInt();
    visitors = in.readInt();
    type = in.readInt();
  }

  /**
   * Android finds this public static CREATOR field to unmarshal single instances and typed arrays
   * of this Parcelable.
   */
  public static final Creator<SdkConfiguration> CREATOR = new Creator<SdkConfiguration>() {
    @Override
    public SdkConfiguration createFromParcel(Parcel in) {
      return new SdkConfiguration(in);
    }

    @Override
    public SdkConfiguration[] newArray(int size) {
      return new SdkConfiguration[size];
    }
  };

  /**
   * 获取SDK配置信息返回JSON的解析方法
   */
  public static ResultBody<SdkConfiguration> format(String jsonData) throws JSONException {
    // A malformed body, or one that is not a JSON object, throws JSONException to the caller;
    // every read after this point is a lenient opt call.
    JSONObject object = new JSONObject(jsonData);

    int code = object.optInt("code");
    String msg = object.optString("msg");
    long time = object.optLong("time");

    ResultBody<SdkConfiguration> body;
    // The two checks together turn away a missing key, a JSON null and a non-object value; for
    // example, "data":[] takes the status-only branch.
    if (object.has("data") && object.optJSONObject("data") != null) {

      SdkConfiguration sdkConfiguration = new SdkConfiguration();
      JSONObject data = object.optJSONObject("data");
      int idCardStatus = data.optInt("idcard_status");
      String idCard = data.optString("idcard"); // 用户身份证号码
      String realName = data.optString("realname"); // 用户真实姓名
      String pi = data.optString("pi");
      int realStatus = data.optInt("real_status"); // 实名认证开关
      int isReport = data.optInt("is_report"); // 是否上报信息
      int visitor_time_out = data.optInt("visitor_time_out"); // 游客时间
      int visitors = data.optInt("visitors"); // 游客开关
      int type = data.optInt("type");
      sdkConfiguration.setIdCardStatus(idCardStatus);
      sdkConfiguration.setIdCard(idCard);
      sdkConfiguration.setRealName(realName);
      sdkConfiguration.setPi(pi);
      sdkConfiguration.setRealStatus(realStatus);
      sdkConfiguration.setIsReport(isReport);
      sdkConfiguration.setVisitorTimeOut(visitor_time_out);
      sdkConfiguration.setVisitors(visitors);
      sdkConfiguration.setType(type);
      // Example: {"code":1,"msg":"ok","time":5,"data":{"type":2}} gives a body whose configuration
      // has type 2, every other int 0 and every string empty.
      body = ResultBody.create(sdkConfiguration, code, msg, time);
    } else {
      // 没有data时只返回状态信息
      body = ResultBody.create(code, msg, time);
    }

    return body;
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so no content flags are reported.
    return 0;
  }

  /**
   * This field order is the wire format that the Parcel constructor reads back, so a new field
   * must go in the same position in both.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(idCardStatus);
    dest.writeString(idCard);
    dest.writeString(realName);
    dest.writeString(pi);
    dest.writeInt(realStatus);
    dest.writeInt(isReport);
    dest.writeInt(visitorTimeOut);
    dest.writeInt(visitors);
    dest.writeInt(type);
  }

  public String getIdCard() {
    return idCard;
  }

  public int getIdCardStatus() {
    return idCardStatus;
  }

  public int getIsReport() {
    return isReport;
  }

  public String getPi() {
    return pi;
  }

  public String getRealName() {
    return realName;
  }

  public int getRealStatus() {
    return realStatus;
  }

  public int getType() {
    return type;
  }

  public int getVisitorTimeOut() {
    return visitorTimeOut;
  }

  public int getVisitors() {
    return visitors;
  }

  public void setIdCard(String idCard) {
    this.idCard = idCard;
  }

  public void setIdCardStatus(final int idCardStatus) {
    this.idCardStatus = idCardStatus;
  }

  public void setIsReport(final int isReport) {
    this.isReport = isReport;
  }

  public void setPi(final String pi) {
    this.pi = pi;
  }

  public void setRealName(final String realName) {
    this.realName = realName;
  }

  public void setRealStatus(final int realStatus) {
    this.realStatus = realStatus;
  }

  public void setType(final int type) {
    this.type = type;
  }

  public void setVisitorTimeOut(final int visitorTimeOut) {
    this.visitorTimeOut = visitorTimeOut;
  }

  public void setVisitors(final int visitors) {
    this.visitors = visitors;
  }

  @Override
  public String toString() {
    return "{" +
        "idCardStatus=" + idCardStatus +
        ", idCard='" + idCard + '\'' +
        ", realName='" + realName + '\'' +
        ", pi='" + pi + '\'' +
        ", realStatus=" + realStatus +
        ", isReport=" + isReport +
        ", visitorTimeOut=" + visitorTimeOut +
        ", visitors=" + visitors +
        ", type=" + type +
        '}';
  }

}
