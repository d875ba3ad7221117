/*
 * Carries a payment method name together with its result string, and can be sent through a Parcel.
 * The two has checks compare getName against the method constants from PayResultDispatcher.
 */
package com.ixtalor.sdk.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixtalor.core.util.TextHelper;
import com.ixtalor.sdk.ui.payment.PayResultDispatcher;

public class OrderPayUrl implements Parcelable {

  private String name;
  private String result;
  
  @SuppressWarnings("unchecked")
  public static final Creator<OrderPayUrl> CREATOR = new Creator<OrderPayUrl>() {
    @Override
    public OrderPayUrl createFromParcel(Parcel in) {
      return new OrderPayUrl(in);
    }

    @Override
    public OrderPayUrl[] newArray(int size) {
      return new OrderPayUrl[size];
    }
  };

  /**
   * Reads name then result, the same order writeToParcel writes them, so the two methods must
   * change together.
   */
  protected OrderPayUrl(Parcel in) {
    name = in.readString();
    result = in.readString();
  }

  public OrderPayUrl(String name, String result) {
    this.name = name;
    this.result = result;
  }

  public static OrderPayUrl create(String name, String result){
    return new OrderPayUrl(name, result);
  }
  
  @Override
  public int describeContents() {
    return 0;
  }

  public String getName() {
    // Falls back to "" whenever TextHelper.isNotEmpty rejects name, and both has checks compare
    // against this returned value rather than the raw field.
    return TextHelper.isNotEmpty(name) ? name : "";
  }

  public String getResult() {
    return result;
  }

  public boolean hasAliPay(){
    return getName().equals(PayResultDispatcher.PAYMENT_METHOD_ALIPAY);
  }

  public boolean hasWeChatPay(){
    return getName().equals(PayResultDispatcher.PAYMENT_METHOD_WECHAT);
  }
  
  public void setName(String name) {
    this.name = name;
  }

  public void setResult(String result) {
    this.result = result;
  }

  @Override
  public String toString() {
    // Uses the raw fields rather than getName, so a null name prints as null.
    return "{" +
        "name='" + name + '\'' +
        ", result='" + result + '\'' +
        '}';
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(name);
    dest.writeString(result);
  }
}
