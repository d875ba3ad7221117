/*
 * A row of the login_record table, mapped through the Table and Column annotations to four
 * columns. The static create builds a record stamped with the current time. The full constructor
 * and the setters let a caller supply every value, including the time.
 */
package com.ixtalor.sdk.data.model;

import com.ixtalor.core.db.annotation.Column;
import com.ixtalor.core.db.annotation.Table;

import java.util.Calendar;

/**
 * 登录记录表
 */
@Table(name = "login_record")
public class LoginRecord {

    /**
     * The id is the table's identifier column and is declared with autoGen = false. Both create
     * and the full constructor take id from the caller.
     */
    @Column(isId = true, name = "id", autoGen = false)
    private int id;

    @Column(name = "account")
    private String account;

    /**
     * Milliseconds since the epoch; create fills it from Calendar.getInstance().getTimeInMillis().
     */
    @Column(name = "time_millis")
    private long timeMillis;

    @Column(name = "auth_type")
    private String authType;

    public LoginRecord() {
    }

    public LoginRecord(int id, String account, long timeMillis, String authType) {
        this.id = id;
        this.account = account;
        this.timeMillis = timeMillis;
        this.authType = authType;
    }

    /**
     * Only the time is computed here; id, account and authType pass through unchanged.
     */
    public static LoginRecord create(int id, String account, String authType) {
        return new LoginRecord(id, account, Calendar.getInstance().getTimeInMillis(), authType);
    }

    public String getAccount() {
        return account;
    }

    public String getAuthType() {
        return authType;
    }

    public int getId() {
        return id;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
    }

    @Override
    public String toString() {
        // Quotes the two String fields and leaves the numeric ones bare, for example
        // LoginRecord{id=1, account='a', timeMillis=0, authType='b'}.
        return "LoginRecord{" +
                "id=" + id +
                ", account='" + account + '\'' +
                ", timeMillis=" + timeMillis +
                ", authType='" + authType + '\'' +
                '}';
    }
}
