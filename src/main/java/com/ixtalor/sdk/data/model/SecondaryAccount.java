/*
 * Models one secondary account of a player, parsed from the account-list response and shown in a
 * wheel picker through createWheelPreviewText. format turns the response into a ResultBody that
 * pairs the parsed accounts with the data object's first_user_play value. formatAccountList then
 * marks the selected account: the one whose uid matches the uid held by AccountManager or, when
 * that uid is empty, those with isDefault 1, falling back to the first entry. getSelectedAccount
 * and getDefaultAccount each scan a list and return the first match or null.
 */
package com.ixtalor.sdk.data.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.widget.wheelview.IWheelViewItemCallback;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求小号列表相关的数据实体。
 */
public class SecondaryAccount implements Parcelable, IWheelViewItemCallback {

  /**
   * format fills most fields, but it never reads token, updateTime or deleteTime, so those stay
   * null after parsing; they are still written to and read from the parcel.
   */
  private int id;
  // 玩家ID
  private int userId;
  // 游戏ID
  private int gameId;
  // 昵称
  private String nickname;
  // 子账号曾用名
  private String oldNickname;
  // 子账号uid
  private String uid;
  // 状态
  private int status;
  // 创建时间
  private String createTime;
  private int isTransfer;
  private int isDefault;
  private String mac;
  private String pi;
  private int realStatus;
  private String token;
  private String updateTime;
  private String deleteTime;

  // UI使用
  private boolean isSelected;

  /**
   * Reads fields in the exact order that writeToParcel writes them. isSelected is not in the
   * parcel, so an account rebuilt from a parcel starts unselected until formatAccountList runs
   * over it again.
   */
  protected SecondaryAccount(Parcel in) {
    id = in.readInt();
    userId = in.readInt();
    gameId = in.readInt();
    nickname = in.readString();
    oldNickname = in.readString();
    uid = in.readString();
    status = in.readInt();
    createTime = in.readString();
    isTransfer = in.readInt();
    isDefault = in.readInt();
    mac = in.readString();
    pi = in.readString();
    realStatus = in.readInt();
    token = in.readString();
    updateTime = in.readString();
    deleteTime = in.readString();
  }

  public SecondaryAccount() {
  }

  /**
   * Android uses this CREATOR field to rebuild accounts and account arrays from a Parcel.
   */
  public static final Creator<SecondaryAccount> CREATOR = new Creator<SecondaryAccount>() {
    @Override
    public SecondaryAccount createFromParcel(Parcel in) {
      return new SecondaryAccount(in);
    }

    @Override
    public SecondaryAccount[] newArray(int size) {
      return new SecondaryAccount[size];
    }
  };

  /**
   * 解析小号列表数据
   *
   * @return 返回小号列表及first_user_play
   */
  public static ResultBody<Pair<List<SecondaryAccount>, Integer>> format(final String jsonData) throws JSONException {

    // A malformed body throws JSONException here, before any field is read.
    JSONObject object = new JSONObject(jsonData);

    int code = object.optInt("code");
    String msg = object.optString("msg");
    long time = object.optLong("time");

    ResultBody<Pair<List<SecondaryAccount>, Integer>> body;
    // Only a data value that is a JSON object takes this branch; a missing, null or non-object
    // data gives a status-only body.
    if (object.has("data") && object.optJSONObject("data") != null) {

      JSONObject data = object.optJSONObject("data");
      // getJSONArray is strict: a data object without a subList array throws JSONException instead
      // of producing an empty list.
      final JSONArray jsonArray = (data != null ? data.getJSONArray("subList") : new JSONArray());
      final List<SecondaryAccount> results = new ArrayList<>();

      // Accounts keep the server's array order. This matters because formatAccountList falls back
      // to the first entry and both lookups return the first match.
      for (int i = 0; i < jsonArray.length(); i++) {
        JSONObject detail = jsonArray.optJSONObject(i);
        SecondaryAccount account = new SecondaryAccount();

        int id = detail.optInt("id"); // 子账号ID
        int userId = detail.optInt("user_id"); // 母账号ID
        int gameId = detail.optInt("game_id"); // 游戏ID
        String nickname = detail.optString("nickname"); // 昵称
        String oldNickname = detail.optString("old_nickname"); // 子账号曾用名
        String uid = detail.optString("uid"); // 子账号uid
        int status = detail.optInt("status"); // 状态
        String createTime = detail.optString("createtime"); // 创建时间
        int isTransfer = detail.optInt("is_transfer"); // 是否转游
        int isDefault = detail.optInt("is_default"); // 是否首选登陆号
        String mac = detail.optString("mac"); // 登陆设备MAC地址
        String pi = detail.optString("pi"); // PI码
        int realStatus = detail.optInt("real_status"); // 该账号是否完成实名
        account.setId(id);
        account.setUserId(userId);
        account.setGameId(gameId);
        account.setNickname(nickname);
        account.setOldNickname(oldNickname);
        account.setUid(uid);
        account.setStatus(status);
        account.setCreateTime(createTime);
        account.setIsTransfer(isTransfer);
        account.setIsDefault(isDefault);
        account.setMac(mac);
        account.setPi(pi);
        account.setRealStatus(realStatus);
        results.add(account);
      }

      // first_user_play is read with optInt, so it is 0 when missing. Example: data
      // {"subList":[{"uid":"a"}],"first_user_play":3} gives a pair of one account with uid "a" and
      // the integer 3.
      body = ResultBody.create(Pair.create(results, data != null ? data.optInt("first_user_play") : 0), code, msg, time);
    } else {
      // 没有data时只返回状态信息
      body = ResultBody.create(code, msg, time);
    }

    return body;
  }

  /**
   * 格式化小号数据
   *
   * @param results 小号列表数据
   * @return 返回格式化后的小号列表数据
   */
  public static List<SecondaryAccount> formatAccountList(final List<SecondaryAccount> results) {

    // Null and empty input both return an immutable empty list, so a caller must not add to the
    // result in that case.
    if (results == null || results.isEmpty()) {
      return Collections.emptyList();
    }

    // 辅助保存已选中的小号
    final List<SecondaryAccount> formattedList = new ArrayList<>();
    // 当前登录的小号uid
    final String uid = AccountManager.with().getUid();

    // The current uid is read once, before the loop. A non-empty uid switches the whole list to
    // uid matching, so isDefault is ignored even when no account matches that uid.
    for (SecondaryAccount account : results) {
      // 有uid时依据uid判断选中状态, 否则依据小号的isDefault判断
      final boolean isSelected = TextHelper.isNotEmpty(uid)
          ? account.getUid().equals(uid)
          : account.getIsDefault() == 1;
      // Every account's flag is overwritten, which clears any selection left on these same objects
      // by an earlier call.
      account.setSelected(isSelected);
      formattedList.add(account);
    }

    // 没有选中的小号时默认选中第一个小号
    SecondaryAccount selectedAccount = getSelectedAccount(formattedList);

    // 判断已选中的小号是否为空并且列表数量大于0，则更改第一个小号的选中状态
    if (selectedAccount == null && formattedList.size() > 0) {
      // Example: with no current uid and no account having isDefault 1, the loop selects nothing,
      // so the first account becomes selected. When several accounts match, all stay selected and
      // getSelectedAccount reports the first.
      formattedList.get(0).setSelected(true);
    }

    // The new list holds the caller's own account objects, so the flags are set on the caller's
    // instances too.
    return formattedList;
  }

  /**
   * 从小号列表中获取用户设置的默认小号
   *
   * @param results 小号列表数据
   * @return 返回用户设置的默认小号
   */
  public static SecondaryAccount getDefaultAccount(final List<SecondaryAccount> results) {

    // Null or empty input returns null, the same result as finding no default account.
    if (results == null || results.isEmpty()) {
      return null;
    }

    SecondaryAccount selectedAccount = null;
    for (SecondaryAccount account : results) {
      // Both status 1 and isDefault 1 are needed. An account flagged as default but with another
      // status is skipped, and the first qualifying account in list order wins.
      if (account.getStatus() == 1 && account.getIsDefault() == 1) {
        selectedAccount = account;
        break;
      }
    }

    return selectedAccount;
  }

  /**
   * 获取已选中的小号
   *
   * @param results 小号列表数据
   * @return 返回已选中的小号信息
   */
  public static SecondaryAccount getSelectedAccount(final List<SecondaryAccount> results) {

    // results must not be null because it is iterated directly; null is returned when no account
    // is selected.
    SecondaryAccount account = null;
    for (SecondaryAccount candidate : results) {
      if (candidate.isSelected()) {
        account = candidate;
        break;
      }
    }

    return account;
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so the content flags are 0.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Field order here is the wire format the Parcel constructor reads back, and isSelected is
    // left out of it.
    dest.writeInt(id);
    dest.writeInt(userId);
    dest.writeInt(gameId);
    dest.writeString(nickname);
    dest.writeString(oldNickname);
    dest.writeString(uid);
    dest.writeInt(status);
    dest.writeString(createTime);
    dest.writeInt(isTransfer);
    dest.writeInt(isDefault);
    dest.writeString(mac);
    dest.writeString(pi);
    dest.writeInt(realStatus);
    dest.writeString(token);
    dest.writeString(updateTime);
    dest.writeString(deleteTime);
  }

  @Override
  public String createWheelPreviewText() {
    // The wheel picker shows each account by its nickname.
    return getNickname();
  }

  public String getCreateTime() {
    return createTime;
  }

  public String getDeleteTime() {
    return deleteTime;
  }

  public int getGameId() {
    return gameId;
  }

  public int getId() {
    return id;
  }

  public int getIsDefault() {
    return isDefault;
  }

  public int getIsTransfer() {
    return isTransfer;
  }

  public String getMac() {
    return mac;
  }

  public String getNickname() {
    return nickname;
  }

  public String getOldNickname() {
    return oldNickname;
  }

  public String getPi() {
    return pi;
  }

  public int getRealStatus() {
    return realStatus;
  }

  public int getStatus() {
    return status;
  }

  public String getToken() {
    return token;
  }

  public String getUid() {
    return uid;
  }

  public String getUpdateTime() {
    return updateTime;
  }

  public int getUserId() {
    return userId;
  }

  public boolean isSelected() {
    return isSelected;
  }

  public void setCreateTime(final String createTime) {
    this.createTime = createTime;
  }

  public void setDeleteTime(final String deleteTime) {
    this.deleteTime = deleteTime;
  }

  public void setGameId(final int gameId) {
    this.gameId = gameId;
  }

  public void setId(final int id) {
    this.id = id;
  }

  public void setIsDefault(final int isDefault) {
    this.isDefault = isDefault;
  }

  public void setIsTransfer(final int isTransfer) {
    this.isTransfer = isTransfer;
  }

  public void setMac(final String mac) {
    this.mac = mac;
  }

  public void setNickname(final String nickname) {
    this.nickname = nickname;
  }

  public void setOldNickname(final String oldNickname) {
    this.oldNickname = oldNickname;
  }

  public void setPi(final String pi) {
    this.pi = pi;
  }

  public void setRealStatus(final int realStatus) {
    this.realStatus = realStatus;
  }

  public void setSelected(final boolean selected) {
    isSelected = selected;
  }

  public void setStatus(final int status) {
    this.status = status;
  }

  public void setToken(final String token) {
    this.token = token;
  }

  public void setUid(final String uid) {
    this.uid = uid;
  }

  public void setUpdateTime(final String updateTime) {
    this.updateTime = updateTime;
  }

  public void setUserId(final int userId) {
    this.userId = userId;
  }

  @Override
  public String toString() {
    return "{" +
        "id=" + id +
        ", userId=" + userId +
        ", gameId=" + gameId +
        ", nickname='" + nickname + '\'' +
        ", oldNickname='" + oldNickname + '\'' +
        ", uid='" + uid + '\'' +
        ", status=" + status +
        ", createTime='" + createTime + '\'' +
        ", isTransfer=" + isTransfer +
        ", isDefault=" + isDefault +
        ", mac='" + mac + '\'' +
        ", pi='" + pi + '\'' +
        ", realStatus=" + realStatus +
        ", token='" + token + '\'' +
        ", updateTime='" + updateTime + '\'' +
        ", deleteTime='" + deleteTime + '\'' +
        '}';
  }

}
