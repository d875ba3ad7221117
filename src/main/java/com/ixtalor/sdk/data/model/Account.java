/*
 * Maps a logged-in account between three sources: the server's JSON login reply, the extras of an
 * Intent from an app authorization flow, and a table described by the @Table and @Column
 * annotations. format reads the reply's code, msg and time and builds an Account from
 * data.userInfo plus two flags that sit on data itself. It hands the Account to AccountManager
 * only when the code equals ResultBody.SUCCESS. formatAppAuth fills the same identity fields from
 * a Bundle and wraps them with the code and msg extras. Several getters turn an unaccepted string
 * into an empty string, and the has/is helpers build on those getters.
 */
package com.ixtalor.sdk.data.model;

import android.content.Intent;
import android.os.Bundle;

import com.ixtalor.core.db.annotation.Column;
import com.ixtalor.core.db.annotation.Table;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountManager;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "account")
public class Account {

    /**
     * Marked as the id column with autoGen = false, so its value is whatever format parsed from
     * userInfo.id, formatAppAuth read from the id extra, or setId was given.
     */
    @Column(name = "id", isId = true, autoGen = false)
    private int id;

    @Column(name = "username")
    private String username;

    @Column(name = "email")
    private String email;

    @Column(name = "mobile")
    private String mobile;

    @Column(name = "score")
    private int score;

    @Column(name = "token")
    private String token;

    @Column(name = "nickname")
    private String nickname;

    @Column(name = "id_card")
    private String idCard;

    @Column(name = "real_name")
    private String realName;

    @Column(name = "portrait")
    private String portrait;

    @Column(name = "promote_id")
    private int promoteId;

    @Column(name = "expires_in")
    private int expiresIn;

    /**
     * Read from userInfo.has_password; hasSecurityCode treats only the value 1 as true.
     */
    @Column(name = "has_password")
    private int hasPassword;

    /**
     * Unlike hasPassword, this is read from data.is_password, one level above userInfo, and only
     * by format.
     */
    @Column(name = "is_password")
    private int isPassword;

    @Column(name = "visitors")
    private int visitors;

    /**
     * Neither parser sets pi, so it changes only through setPi; until then getPi returns an empty
     * string.
     */
    @Column(name = "pi")
    private String pi;

    /**
     * Starts at 1 and neither parser writes it, so every Account built here reports 1 until
     * setIsReport is called.
     */
    @Column(name = "is_report")
    private int isReport = 1;

    /**
     * Not filled by either parser; it stays 0 unless setIdCardStatus is called.
     */
    @Column(name = "id_card_status")
    private int idCardStatus;

    /**
     * Throws JSONException only when json is not a JSON object; missing keys fall back to optInt's
     * 0 and optString's empty string.
     */
    public static ResultBody<Account> format(String json) throws JSONException {
        JSONObject rootJO = new JSONObject(json);
        int code = rootJO.optInt("code");
        String msg = rootJO.optString("msg");
        long time = rootJO.optLong("time");
        ResultBody<Account> result;
        // When data is absent or not an object, for example an array or a plain string, the result
        // carries only code, msg and time and no Account.
        if (!rootJO.has("data") || rootJO.optJSONObject("data") == null) {
            result = ResultBody.create(code, msg, time);
        } else {
            Account account = new Account();
            JSONObject data = rootJO.optJSONObject("data") != null ? rootJO.optJSONObject("data") : new JSONObject();
            // A missing userInfo becomes an empty object, so every field read from it takes its
            // default: 0 for numbers, an empty string for text.
            JSONObject userInfo = (data != null && data.optJSONObject("userInfo") != null) ? data.optJSONObject("userInfo") : new JSONObject();
            account.setId(userInfo != null ? userInfo.optInt("id") : 0);
            account.setUsername(userInfo != null ? userInfo.optString("username") : "");
            account.setEmail(userInfo != null ? userInfo.optString("email") : "");
            account.setMobile(userInfo != null ? userInfo.optString("mobile") : "");
            account.setScore(userInfo != null ? userInfo.optInt("score") : 0);
            account.setToken(userInfo != null ? userInfo.optString("token") : "");
            account.setNickname(userInfo != null ? userInfo.optString("nickname") : "");
            account.setIdCard(userInfo != null ? userInfo.optString("idcard") : "");
            account.setRealName(userInfo != null ? userInfo.optString("realname") : "");
            account.setPortrait(userInfo != null ? userInfo.optString("portrait") : "");
            account.setPromoteId(userInfo != null ? userInfo.optInt("promote_id") : 0);
            account.setExpiresIn(userInfo != null ? userInfo.optInt("expires_in") : 0);
            account.setHasPassword(userInfo != null ? userInfo.optInt("has_password") : 0);
            // is_password and visitors come from data, not userInfo, so they are still read when
            // the reply has no userInfo.
            account.setIsPassword(data != null ? data.optInt("is_password") : 0);
            account.setVisitors(data != null ? data.optInt("visitors") : 0);
            // 账号数据是否储存数据库中
            if (code == ResultBody.SUCCESS) {
                AccountManager.with().modifyAccount(account);
            }
            // The Account is attached whatever the code is; only the AccountManager call depends
            // on SUCCESS.
            result = ResultBody.create(account, code, msg, time);
        }
        return result;
    }

    public static ResultBody<Account> formatAppAuth(Intent intent) {
        // With no extras the empty Bundle makes every lookup return its default, giving id 0,
        // empty strings and a result code of 0.
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : Bundle.EMPTY;
        Account account = new Account();
        account.setId(extras.getInt("id", 0));
        account.setUsername(extras.getString("username", ""));
        account.setEmail(extras.getString("email", ""));
        account.setMobile(extras.getString("mobile", ""));
        account.setScore(extras.getInt("score", 0));
        account.setToken(extras.getString("token", ""));
        account.setNickname(extras.getString("nickname", ""));
        account.setIdCard(extras.getString("idcard", ""));
        account.setRealName(extras.getString("realname", ""));
        account.setPortrait(extras.getString("portrait", ""));
        account.setPromoteId(extras.getInt("promote_id", 0));
        account.setExpiresIn(extras.getInt("expires_in", 0));
        // hasPassword, isPassword and visitors are not read on this path and stay 0,
        // AccountManager is never called, and this create overload takes no time value.
        return ResultBody.create(account, extras.getInt("code", 0), extras.getString("msg", ""));
    }

    public String getEmail() {
        return email;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public int getHasPassword() {
        return hasPassword;
    }

    public int getId() {
        return id;
    }

    /**
     * getIdCard, getMobile, getPi, getRealName and getToken return the stored value only when
     * TextHelper.isNotEmpty accepts it, and an empty string otherwise; the other string getters
     * return the raw field, which is null if never set.
     */
    public String getIdCard() {
        return TextHelper.isNotEmpty(idCard) ? idCard : "";
    }

    public int getIdCardStatus() {
        return idCardStatus;
    }

    public int getIsPassword() {
        return isPassword;
    }

    public int getIsReport() {
        return isReport;
    }

    public String getMobile() {
        return TextHelper.isNotEmpty(mobile) ? mobile : "";
    }

    public String getNickname() {
        return nickname;
    }

    public String getPi() {
        return TextHelper.isNotEmpty(pi) ? pi : "";
    }

    public String getPortrait() {
        return portrait;
    }

    public int getPromoteId() {
        return promoteId;
    }

    public String getRealName() {
        return TextHelper.isNotEmpty(realName) ? realName : "";
    }

    public int getScore() {
        return score;
    }

    public String getToken() {
        return TextHelper.isNotEmpty(token) ? token : "";
    }

    public String getUsername() {
        return username;
    }

    public int getVisitors() {
        return visitors;
    }

    /**
     * Goes through getMobile, so an unset mobile is tested as an empty string.
     */
    public boolean hasMobile() {
        return TextHelper.isNotEmpty(getMobile());
    }

    /**
     * Only the exact value 1 counts; 0, 2 or any other number gives false.
     */
    public boolean hasSecurityCode() {
        return getHasPassword() == 1;
    }

    /**
     * Both id card and real name must pass TextHelper.isNotEmpty; a real name with no id card
     * number gives false.
     */
    public boolean isRealNameAuth() {
        return TextHelper.isNotEmpty(getIdCard()) && TextHelper.isNotEmpty(getRealName());
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setExpiresIn(int expiresIn) {
        this.expiresIn = expiresIn;
    }

    public void setHasPassword(int hasPassword) {
        this.hasPassword = hasPassword;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public void setIdCardStatus(int idCardStatus) {
        this.idCardStatus = idCardStatus;
    }

    public void setIsPassword(int isPassword) {
        this.isPassword = isPassword;
    }

    public void setIsReport(int isReport) {
        this.isReport = isReport;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setPi(String pi) {
        this.pi = pi;
    }

    public void setPortrait(String portrait) {
        this.portrait = portrait;
    }

    public void setPromoteId(int promoteId) {
        this.promoteId = promoteId;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setVisitors(int visitors) {
        this.visitors = visitors;
    }

    @Override
    public String toString() {
        // Prints the raw fields, not the getters, so an unset string shows as null here even where
        // its getter returns an empty string.
        return "{" +
                "id=" + id +
                ", username='" + username + '\'' +
                ", email='" + email + '\'' +
                ", mobile='" + mobile + '\'' +
                ", score=" + score +
                ", token='" + token + '\'' +
                ", nickname='" + nickname + '\'' +
                ", idCard='" + idCard + '\'' +
                ", realName='" + realName + '\'' +
                ", portrait='" + portrait + '\'' +
                ", promoteId=" + promoteId +
                ", expiresIn=" + expiresIn +
                ", hasPassword=" + hasPassword +
                ", isPassword=" + isPassword +
                ", visitors=" + visitors +
                ", pi='" + pi + '\'' +
                ", isReport=" + isReport +
                ", idCardStatus=" + idCardStatus +
                '}';
    }
}
