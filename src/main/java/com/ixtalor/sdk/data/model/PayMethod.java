/*
 * Describes one selectable payment option: a mode from the constants below, an icon int, a title
 * and a checked flag. Instances come from the constructor, the Builder or a Parcel. Only the
 * checked flag can change after creation.
 */
package com.ixtalor.sdk.data.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PayMethod implements Parcelable {

  public static final int WECHAT_PAY = 1; // 微信
  public static final int WECHAT_CODE_PAY = 2; // 微信扫码
  public static final int ALI_PAY = 3; // 支付宝
  public static final int ANT_CREDIT_PAY = 4;
  public static final int WALLET = 5; // 钱包
  public static final int UNION_PAY = 6; // 银联支付

  @SuppressWarnings("unchecked")
  public static final Creator<PayMethod> CREATOR = new Creator<PayMethod>() {
    @Override
    public PayMethod createFromParcel(Parcel in) {
      return new PayMethod(in);
    }

    @Override
    public PayMethod[] newArray(int size) {
      return new PayMethod[size];
    }
  };

  private final int mode;
  private final int icon;
  private final String title;
  private boolean isChecked;

  public PayMethod(int mode, int icon, String title, boolean isChecked) {
    this.mode = mode;
    this.icon = icon;
    this.title = title;
    this.isChecked = isChecked;
  }

  /**
   * Field order here must match writeToParcel: mode, icon, title, then checked as one byte, where
   * any nonzero value reads as true.
   */
  protected PayMethod(Parcel in) {
    mode = in.readInt();
    icon = in.readInt();
    title = in.readString();
    isChecked = in.readByte() != 0;
  }

  public static Builder newBuilder(int mode){
    return new Builder(mode);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public int getIcon() {
    return icon;
  }

  public int getMode() {
    return mode;
  }

  public String getTitle() {
    return title;
  }

  public boolean isChecked() {
    return isChecked;
  }

  public void setChecked(boolean checked) {
    isChecked = checked;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(mode);
    dest.writeInt(icon);
    dest.writeString(title);
    dest.writeByte((byte) (isChecked ? 1 : 0));
  }

  /**
   * Collects icon, title and checked before build; any value not set stays 0, null or false. Each
   * build makes a new PayMethod, so one builder can produce several with the same mode.
   */
  public static class Builder {

    private int icon;
    private final int mode;
    private String title;

    private boolean isChecked;

    public Builder(int mode) {
      this.mode = mode;
    }

    public PayMethod build(){
      return new PayMethod(mode, icon, title, isChecked);
    }

    /**
     * Each setter returns this, which allows chains such as
     * newBuilder(ALI_PAY).setTitle(t).setChecked(true).build().
     */
    public Builder setChecked(boolean checked) {
      isChecked = checked;
      return this;
    }

    public Builder setIcon(int icon) {
      this.icon = icon;
      return this;
    }

    public Builder setTitle(String title) {
      this.title = title;
      return this;
    }
  }
}
