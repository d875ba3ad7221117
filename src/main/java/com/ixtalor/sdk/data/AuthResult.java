package com.ixtalor.sdk.data;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixtalor.core.provider.ApplicationWrapper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.sdk.data.api.Constant;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.SecondaryAccountLoginResult;

/**
 * Result of real-name verification, sent in an Intent; the parcel field order must match in the
 * reader and the writer.
 */
public class AuthResult implements Parcelable {
    public static final Creator<AuthResult> CREATOR = new Creator<AuthResult>() {
        @Override
        public AuthResult createFromParcel(Parcel source) {
            return new AuthResult(source);
        }

        @Override
        public AuthResult[] newArray(int size) {
            return new AuthResult[size];
        }
    };
    /**
     * 实名认证结果
     */
    private int code;
    private String uid;
    private String nickname;
    private String token;
    private String idCard;
    private String realName;

    /**
     * Reads must keep the exact order used in writeToParcel: code, uid, nickname, token, idCard,
     * realName.
     */
    protected AuthResult(Parcel in) {
        this.code = in.readInt();
        this.uid = in.readString();
        this.nickname = in.readString();
        this.token = in.readString();
        this.idCard = in.readString();
        this.realName = in.readString();
    }

    /**
     * The fields stay null here, unlike the int constructor, which sets them all to empty strings.
     */
    public AuthResult() {
        this.code = ResultCode.REAL_NAME_AUTH_NOT_PERFORMED;
    }

    public AuthResult(int code) {
        this.code = code;
        uid = "";
        nickname = "";
        token = "";
        idCard = "";
        realName = "";
    }

    /**
     * 构建 RealNameAuthResult
     *
     * @param code 实名认证结果
     */
    public static AuthResult buildRealNameAuthResult(int code) {
        AuthResult result = new AuthResult();
        result.setCode(code);
        return result;
    }

    public static AuthResult buildRealNameAuthResult(SecondaryAccountLoginResult secondaryResult) {
        AuthResult result = new AuthResult();
        result.setCode(ResultCode.REAL_NAME_AUTH_SUCCESS);
        result.setUid(secondaryResult.getUid());
        result.setNickname(secondaryResult.getNickname());
        result.setToken(secondaryResult.getUserPlayToken());
        result.setIdCard(secondaryResult.getIdCard());
        result.setRealName(secondaryResult.getRealName());
        return result;
    }

    /**
     * uid and token stay null when there is no secondary account.
     */
    public static AuthResult buildRealNameAuthResult(String realName, String idCard) {
        AuthResult result = new AuthResult();
        result.setCode(ResultCode.REAL_NAME_AUTH_SUCCESS);
        result.setIdCard(idCard);
        result.setRealName(realName);
        result.setNickname(AccountManager.with().getNickname());
        SecondaryAccountLoginResult secondaryAccount = AccountManager.with().getSecondaryAccount();
        if (secondaryAccount != null) {
            result.setUid(secondaryAccount.getUid());
            result.setToken(secondaryAccount.getUserPlayToken());
        }
        return result;
    }

    /**
     * When isAntiAddiction is false, only the not-performed code is set and every other field
     * stays null.
     */
    public static AuthResult buildRealNameAuthResult(String uid, String realName, String idCard, boolean isAntiAddiction) {
        AuthResult result = new AuthResult();
        if (isAntiAddiction) {
            result.setCode(ResultCode.REAL_NAME_AUTH_SUCCESS);
            result.setUid(uid);
            result.setIdCard(idCard);
            result.setRealName(realName);
            result.setNickname(AccountManager.with().getNickname());
            result.setToken(AccountManager.with().getUserPlayToken());
        } else {
            result.setCode(ResultCode.REAL_NAME_AUTH_NOT_PERFORMED);
        }
        return result;
    }

    /**
     * 构建 AuthResult Intent，并绑定 AuthResult 作为传递参数
     *
     * @param authResult AuthResult
     * @return AuthResult Intent
     * @see Intent
     */
    public static Intent createRealNameAuthResultIntent(AuthResult authResult) {
        // The action string comes from the application context, so the receiver must register
        // under the same package-based action.
        Context applicationContext = ApplicationWrapper.context();
        Bundle bundle = new Bundle();
        // The key must match the one the receiver uses to read the parcelable back.
        bundle.putParcelable("real_name_authentication_result", authResult);
        Intent intent = new Intent(Constant.getAction(applicationContext, ".RealNameAuthentication"));
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getCode() {
        return code;
    }

    /**
     * An empty local value falls back to the one stored in AccountManager, so the result can
     * differ from what was parcelled.
     */
    public String getIdCard() {
        if (TextHelper.isNotEmpty(idCard)) {
            return idCard;
        } else {
            return AccountManager.with().getIdCard();
        }
    }

    public String getNickname() {
        return nickname;
    }

    public String getRealName() {
        if (TextHelper.isNotEmpty(realName)) {
            return realName;
        } else {
            return AccountManager.with().getRealName();
        }
    }

    public String getToken() {
        return token;
    }

    public String getUid() {
        return uid;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        return "AuthResult{" +
                "code=" + code +
                ", uid='" + uid + '\'' +
                ", nickname='" + nickname + '\'' +
                ", token='" + token + '\'' +
                ", idCard='" + idCard + '\'' +
                ", realName='" + realName + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.code);
        dest.writeString(this.uid);
        dest.writeString(this.nickname);
        dest.writeString(this.token);
        dest.writeString(this.idCard);
        dest.writeString(this.realName);
    }
}
