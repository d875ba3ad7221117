/*
 * Represents one voucher balance entry per game. format parses a list of them from a response
 * whose data is a JSON array. It builds one object per array element from its game, balance and
 * time keys and wraps the list in a ResultBody with code and msg; no time value is read. When data
 * is missing or is not an array, only the status is returned.
 */
package com.ixtalor.sdk.data.model;

import com.ixtalor.sdk.data.api.ResultBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoucherList {
  private int     gameId;
  /**
   * Balances and times are kept as the raw strings from the JSON; nothing here converts them to
   * numbers or dates.
   */
  private String  useBalance;
  private String  balance;
  private String  startTime;
  private String  endTime;
  private String  gameName;

  public static ResultBody<List<VoucherList>> format(String json) throws JSONException {
    final JSONObject object = new JSONObject(json);
    final int        code   = object.optInt("code");
    final String     msg    = object.optString("msg");

    ResultBody<List<VoucherList>> resultBody = null;

    // optJSONArray gives null for a data value that is an object, so an object-shaped data takes
    // the status-only branch.
    if (object.has("data") && object.optJSONArray("data") != null) {
      List<VoucherList> list = new ArrayList<>();
      JSONArray dataArray = object.optJSONArray("data");
      // An empty array produces an empty list inside the body, not the status-only result.
      for (int i = 0; i < (dataArray != null ? dataArray.length() : 0); i++) {
        JSONObject dataChildObj = dataArray.optJSONObject(i);

        VoucherList voucher = new VoucherList();
        // Each element is read with opt calls, so missing keys become 0 or empty strings rather
        // than errors.
        voucher.setGameId(dataChildObj.optInt("game_id"));
        voucher.setBalance(dataChildObj.optString("balance"));
        voucher.setUseBalance(dataChildObj.optString("usebalance"));
        voucher.setStartTime(dataChildObj.optString("starttime"));
        voucher.setEndTime(dataChildObj.optString("endtime"));
        voucher.setGameName(dataChildObj.optString("gamename"));
        list.add(voucher);
      }
      resultBody = ResultBody.create(list, code, msg);
    } else {
      resultBody = ResultBody.create(code, msg);
    }

    return resultBody;
  }

  public String getBalance() {
    return balance;
  }

  public String getEndTime() {
    return endTime;
  }

  public int getGameId() {
    return gameId;
  }

  public String getGameName() {
    return gameName;
  }

  public String getStartTime() {
    return startTime;
  }

  public String getUseBalance() {
    return useBalance;
  }

  public void setBalance(String balance) {
    this.balance = balance;
  }

  public void setEndTime(String endTime) {
    this.endTime = endTime;
  }

  public void setGameId(int gameId) {
    this.gameId = gameId;
  }

  public void setGameName(String gameName) {
    this.gameName = gameName;
  }

  public void setStartTime(String startTime) {
    this.startTime = startTime;
  }

  public void setUseBalance(String useBalance) {
    this.useBalance = useBalance;
  }
}
