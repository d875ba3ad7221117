/*
 * Holds the result of logging in as a secondary account. The Table and Column annotations map it
 * to a secondary_account table, with uid marked as the id column. format reads the account details
 * from a nested Info object and the login flags from data itself, then wraps them in a ResultBody
 * with the top-level code, msg and time. getUid and getUserPlayToken return an empty string in
 * place of a value that TextHelper.isNotEmpty rejects, so callers get a non-null string.
 */
package com.ixtalor.sdk.data.model;

import com.ixtalor.core.db.annotation.Column;
import com.ixtalor.core.db.annotation.Table;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.sdk.data.api.ResultBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 玩家切换小号后登陆成功后的数据
 */
@Table(name = "secondary_account")
public class SecondaryAccountLoginResult {

  /**
   * Marked as the id column with autoGen false; its value comes from the uid in the Info object.
   */
  @Column(name = "uid", isId = true, autoGen = false)
  private String uid;

  @Column(name = "id")
  private int id;

  @Column(name = "game_id")
  private int gameId;

  @Column(name = "nickname")
  private String nickname;

  @Column(name = "user_play_token")
  private String userPlayToken;

  @Column(name = "id_card")
  private String idCard;

  @Column(name = "real_name")
  private String realName;

  @Column(name = "pi")
  private String pi;

  @Column(name = "real_status")
  private int realStatus;

  @Column(name = "visitors")
  private int visitors;

  @Column(name = "first_time")
  private int firstTime;

  public SecondaryAccountLoginResult() {
  }

  /**
   * 解析小号切换成功后返回的数据
   */
  public static ResultBody<SecondaryAccountLoginResult> format(final String jsonData) throws JSONException {
    // A malformed body throws JSONException here, before any field is read.
    JSONObject object = new JSONObject(jsonData);

    int code = object.optInt("code");
    String msg = object.optString("msg");
    long time = object.optLong("time");

    ResultBody<SecondaryAccountLoginResult> body;
    // A data value that is missing, null or not an object gives a status-only body with no login
    // result.
    if (object.has("data") && object.optJSONObject("data") != null) {

      JSONObject data = object.optJSONObject("data");
      // The response must carry an Info object inside data, because every account field below is
      // read from it.
      JSONObject info = data.optJSONObject("Info");

      // === 小号账号信息 ===
      int id = info.optInt("id");
      int gameId = info.optInt("game_id");
      String nickname = info.optString("nickname");
      String uid = info.optString("uid");
      // 游戏用户Token
      String userPlayToken = info.optString("user_play_token");
      String idCard = info.optString("idcard");
      String realName = info.optString("realname");
      String pi = info.optString("pi");
      int real_status = info.optInt("real_status");
      // === 小号登陆成功信息 ===
      int visitors = data.optInt("visitors");
      // visitors and first_time are read from data itself, next to Info rather than inside it, and
      // both are 0 when missing.
      int firstTime = data.optInt("first_time");
      SecondaryAccountLoginResult result = new SecondaryAccountLoginResult();
      result.setId(id);
      result.setGameId(gameId);
      result.setNickname(nickname);
      result.setUid(uid);
      result.setUserPlayToken(userPlayToken);
      result.setIdCard(idCard);
      result.setRealName(realName);
      result.setPi(pi);
      result.setRealStatus(real_status);
      result.setVisitors(visitors);
      result.setFirstTime(firstTime);
      // Example: data {"Info":{"uid":"u1","real_status":1},"visitors":1} gives a result with uid
      // "u1", realStatus 1, visitors 1, firstTime 0 and empty strings for the other text fields.
      body = ResultBody.create(result, code, msg, time);
    } else {
      // 没有data时只返回状态信息
      body = ResultBody.create(code, msg, time);
    }

    return body;
  }

  public int getFirstTime() {
    return firstTime;
  }

  public int getGameId() {
    return gameId;
  }

  public int getId() {
    return id;
  }

  public String getIdCard() {
    return idCard;
  }

  public String getNickname() {
    return nickname;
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

  public String getUid() {
    // When TextHelper.isNotEmpty rejects the stored uid, an empty string is returned in its place.
    return TextHelper.isNotEmpty(uid) ? uid : "";
  }

  public String getUserPlayToken() {
    // The token falls back to an empty string under the same rule as getUid.
    return TextHelper.isNotEmpty(userPlayToken) ? userPlayToken : "";
  }

  public int getVisitors() {
    return visitors;
  }

  public void setFirstTime(final int firstTime) {
    this.firstTime = firstTime;
  }

  public void setGameId(final int gameId) {
    this.gameId = gameId;
  }

  public void setId(final int id) {
    this.id = id;
  }

  public void setIdCard(final String idCard) {
    this.idCard = idCard;
  }

  public void setNickname(final String nickname) {
    this.nickname = nickname;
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

  public void setUid(final String uid) {
    this.uid = uid;
  }

  public void setUserPlayToken(final String userPlayToken) {
    this.userPlayToken = userPlayToken;
  }

  public void setVisitors(final int visitors) {
    this.visitors = visitors;
  }

  @Override
  public String toString() {
    return "{" +
        "uid='" + uid + '\'' +
        ", id=" + id +
        ", gameId=" + gameId +
        ", nickname='" + nickname + '\'' +
        ", userPlayToken='" + userPlayToken + '\'' +
        ", idCard='" + idCard + '\'' +
        ", realName='" + realName + '\'' +
        ", pi='" + pi + '\'' +
        ", realStatus=" + realStatus +
        ", visitors=" + visitors +
        ", firstTime=" + firstTime +
        '}';
  }

}
