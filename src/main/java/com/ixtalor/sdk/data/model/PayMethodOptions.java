/*
 * Parses the payment options response into two lists of PayList entries, payList and
 * payListExtend, and carries both through a Parcel. format reads code, msg and time from the
 * envelope and fills each list from the matching array under data, using the same four keys per
 * element. It then passes a new PayMethodOptions to ResultBody.create. When data is absent or not
 * an object, no options object is built.
 */
package com.ixtalor.sdk.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixtalor.sdk.data.api.ResultBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayMethodOptions implements Parcelable {

  /**
   * Both lists are stored as the constructor receives them. format always supplies non-null lists,
   * while a Parcel can give null where null was written.
   */
  private final List<PayList> payList;
  private final List<PayList> payListExtend;

  @SuppressWarnings("unchecked")
  public static final Creator<PayMethodOptions> CREATOR = new Creator<PayMethodOptions>() {
    @Override
    public PayMethodOptions createFromParcel(Parcel in) {
      return new PayMethodOptions(in);
    }

    @Override
    public PayMethodOptions[] newArray(int size) {
      return new PayMethodOptions[size];
    }
  };

  /**
   * Reads payList then payListExtend, matching writeToParcel; swapping the order on one side would
   * exchange the two lists.
   */
  protected PayMethodOptions(Parcel in) {
    payList = in.createTypedArrayList(PayList.CREATOR);
    payListExtend = in.createTypedArrayList(PayList.CREATOR);
  }

  public PayMethodOptions(List<PayList> payList, List<PayList> payListExtend) {
    this.payList = payList;
    this.payListExtend = payListExtend;
  }

  /**
   * Throws JSONException when body is not a JSON object, or when an array element is not an
   * object, because getJSONObject is used for elements. Missing code, msg or time read as 0, ""
   * and 0.
   */
  public static ResultBody<PayMethodOptions> format(String body) throws JSONException {
    ResultBody<PayMethodOptions> resultBody;
    JSONObject jsonObject = new JSONObject(body);
    int code = jsonObject.optInt("code");
    String msg = jsonObject.optString("msg");
    long time = jsonObject.optLong("time");
    if (jsonObject.has("data")
        && jsonObject.optJSONObject("data") != null) {
      final JSONObject data = jsonObject.optJSONObject("data");
      final List<PayList> payList = new ArrayList<>();
      // Like the extend list, a missing "payList" gives an empty list.
      final JSONArray pListArray = data.optJSONArray("payList");
      for (int i = 0; i < (pListArray != null ? pListArray.length() : 0); i++) {
        JSONObject object = pListArray.getJSONObject(i);
        PayList pList = new PayList();
        pList.setPayCode(object.optString("pay_code"));
        pList.setPayCodeName(object.optString("pay_code_name"));
        // optBoolean gives false when pay_status is missing or cannot be read as a boolean.
        pList.setPayStatus(object.optBoolean("pay_status"));
        pList.setIcon(object.optString("icon"));
        payList.add(pList);
      }
      final List<PayList> payListExtend = new ArrayList<>();
      // Uses the same element mapping as payList above; an absent payListExtend likewise leaves an
      // empty list.
      final JSONArray pListExtendArray = data.optJSONArray("payListExtend");
      for (int i = 0; i < (pListExtendArray != null ? pListExtendArray.length() : 0); i++) {
        JSONObject object = pListExtendArray.getJSONObject(i);
        PayList pList = new PayList();
        pList.setPayCode(object.optString("pay_code"));
        pList.setPayCodeName(object.optString("pay_code_name"));
        pList.setPayStatus(object.optBoolean("pay_status"));
        pList.setIcon(object.optString("icon"));
        payListExtend.add(pList);
      }
      resultBody = ResultBody
          .create(new PayMethodOptions(payList, payListExtend), code, msg, time);
    } else {
      resultBody = ResultBody.create(code, msg, time);
    }
    return resultBody;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public List<PayList> getPayList() {
    return payList;
  }

  public List<PayList> getPayListExtend() {
    return payListExtend;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeTypedList(payList);
    dest.writeTypedList(payListExtend);
  }

  /**
   * One payment option entry: a code, a display name, a status flag and an icon string. It is
   * parcelled as code, name, status byte (1 or 0), then icon.
   */
  public static class PayList implements Parcelable {

    @SuppressWarnings("unchecked")
    public static final Creator<PayList> CREATOR = new Creator<PayList>() {
      @Override
      public PayList createFromParcel(Parcel in) {
        return new PayList(in);
      }

      @Override
      public PayList[] newArray(int size) {
        return new PayList[size];
      }
    };

    private String payCode;
    private String payCodeName;
    private boolean payStatus;
    private String icon;

    public PayList() {
    }

    /**
     * Reads in the order writeToParcel below writes; payStatus comes back true for any nonzero
     * byte.
     */
    protected PayList(Parcel in) {
      payCode = in.readString();
      payCodeName = in.readString();
      payStatus = in.readByte() != 0;
      icon = in.readString();
    }

    @Override
    public int describeContents() {
      return 0;
    }

    public String getIcon() {
      return icon;
    }

    public String getPayCode() {
      return payCode;
    }

    public String getPayCodeName() {
      return payCodeName;
    }

    public boolean isPayStatus() {
      return payStatus;
    }

    public void setIcon(String icon) {
      this.icon = icon;
    }

    public void setPayCode(String payCode) {
      this.payCode = payCode;
    }

    public void setPayCodeName(String payCodeName) {
      this.payCodeName = payCodeName;
    }

    public void setPayStatus(boolean payStatus) {
      this.payStatus = payStatus;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(payCode);
      dest.writeString(payCodeName);
      dest.writeByte((byte) (payStatus ? 1 : 0));
      dest.writeString(icon);
    }
  }
}
