/*
 * Keeps the signed-in main account, one secondary account and a history of login records in a
 * local SQLite database through the core DbManager, plus one PI-report flag in shared preferences.
 * A lazily created singleton owns the DbManager, and every operation reopens it first if the
 * constructor failed to. Reads run as Callables on DefaultPoolExecutor and hand their result back
 * as the return value. Writes run as Runnables through TaskControllerImpl and return nothing; only
 * save reports its outcome, through a callback. The convenience getters all go through getAccount
 * or getSecondaryAccount and turn a missing row or empty field into "", 0 or false.
 */
package com.ixtalor.sdk.data.db;

import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.db.DbManager;
import com.ixtalor.core.db.DbManagerImpl;
import com.ixtalor.core.db.Selector;
import com.ixtalor.core.db.sqlite.WhereBuilder;
import com.ixtalor.core.ex.DbException;
import com.ixtalor.core.task.TaskControllerImpl;
import com.ixtalor.core.thread.DefaultPoolExecutor;
import com.ixtalor.core.util.KeyValue;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.PreferencesHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.sdk.data.model.Account;
import com.ixtalor.sdk.data.model.LoginRecord;
import com.ixtalor.sdk.data.model.SecondaryAccountLoginResult;
import com.ixtalor.sdk.ui.auth.AuthType;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 用户操作数据库类
 */
public class AccountManager {

    /**
     * Preference key for the PI-report flag; it lives in shared preferences rather than the
     * database, so clearAccount does not reset it.
     */
    private static final String KEY_PI_REPORT_STATUS = "pi_report_status";
    private static final String DB_NAME = "xian_tu_account.db";

    /**
     * Volatile so the double-checked locking in with() never hands out a partly constructed
     * instance.
     */
    private static volatile AccountManager manager = null;
    /**
     * Stays null when opening fails in the constructor; every operation checks it and retries
     * create() before use.
     */
    private DbManager dbManager;

    /**
     * The outer null check skips locking once the instance exists; the inner check stops two
     * threads that both passed the outer check from building two instances.
     */
    public static AccountManager with() {
        if (manager == null) {
            synchronized (AccountManager.class) {
                if (manager == null) {
                    manager = new AccountManager();
                }
            }
        }
        return manager;
    }

    /**
     * A DbException is only logged, so construction always completes and dbManager may be left
     * null.
     */
    private AccountManager() {
        try {
            this.dbManager = create();
        } catch (DbException e) {
            LogHelper.e(e.getMessage());
        }
    }

    /**
     * Write-ahead logging is enabled on open so that reads on the pool can proceed while a write
     * from the task controller is in progress.
     */
    private DbManager create() throws DbException {
        DbManager.DaoConfig daoConfig = new DbManager.DaoConfig()
                .setDbName(DB_NAME)
                .setDbVersion(1)
                .setDbOpenListener(new DbManager.DbOpenListener() {
                    @Override
                    public void onDbOpened(DbManager db) {
                        db.getDatabase().enableWriteAheadLogging();
                    }
                });

        return DbManagerImpl.getInstance(daoConfig);
    }

    /**
     * 清除主账号
     */
    public void clearAccount() {
        // Deletes every Account row; login records and the secondary account are left as they are.
        TaskControllerImpl.with()
                .run(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // with() returns this same singleton, so this just retries opening the
                            // database that failed earlier.
                            if (dbManager == null) {
                                dbManager = AccountManager.with().create();
                            }
                            dbManager.delete(Account.class);
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * 清除副账号
     */
    public void clearSecondaryAccount() {
        TaskControllerImpl.with()
                .run(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (dbManager == null) {
                                dbManager = AccountManager.with().create();
                            }
                            // Removes every stored secondary account row.
                            dbManager.delete(SecondaryAccountLoginResult.class);
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Deletes the login record whose id column equals id; no row matches means nothing is removed.
     */
    public void deleteRecordsById(final int id) {
        TaskControllerImpl.with()
                .run(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (dbManager == null) {
                                dbManager = AccountManager.with().create();
                            }
                            dbManager.delete(LoginRecord.class, WhereBuilder.b("id", "=", id));
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /** 查看登录记录
     */
    public List<LoginRecord> findLoginRecordByType(final AuthType type) {
        // The query result is the return value; a null type returns every record, otherwise only
        // records of that auth type, ordered by time_millis.
        return DefaultPoolExecutor.getDefault()
                .execute(new Callable<List<LoginRecord>>() {
                    @Override
                    public List<LoginRecord> call() throws Exception {
                        if (dbManager == null) {
                            dbManager = AccountManager.with().create();
                        }
                        Selector<LoginRecord> selector = dbManager.selector(LoginRecord.class)
                                .orderBy("time_millis", true);
                        if (type != null) {
                            // Filters on the enum name, the same form save writes through
                            // authType.name().
                            selector = selector.where(WhereBuilder.b("auth_type", "=", type.name()));
                        }
                        return selector.findAll();
                    }
                });
    }

    /** 获取用户
     */
    public Account getAccount() {
        // save deletes every other row, so the first row found is the current main account.
        return DefaultPoolExecutor.getDefault()
                .execute(new Callable<Account>() {
                    @Override
                    public Account call() throws Exception {
                        if (dbManager == null) {
                            dbManager = AccountManager.with().create();
                        }
                        List<Account> list = dbManager.findAll(Account.class);
                        // A null or empty result gives null rather than an exception.
                        return list != null && list.size() > 0 ? list.get(0) : null;
                    }
                });
    }

    /** 获取头像
     */
    public String getAvatar() {
        Account account = getAccount();
        // Same pattern as the getters below: "" when no account is stored or the field is empty.
        return account != null && TextHelper.isNotEmpty(account.getPortrait()) ? account.getPortrait() : "";
    }

    /** 获取身份证
     */
    public String getIdCard() {
        Account account = getAccount();
        return account != null && TextHelper.isNotEmpty(account.getIdCard()) ? account.getIdCard() : "";
    }

    /** 获取实名认证状态
     */
    public int getIdCardStatus() {
        Account account = getAccount();
        // 0 when no account is stored.
        return account != null ? account.getIdCardStatus() :  0;
    }

    /** 获取登录记录
     */
    public  List<LoginRecord>     getLoginRecord() {
        return findLoginRecordByType(null);
    }

    /** 获取绑定的手机号
     */
    public String getMobile() {
        Account account = getAccount();
        // Unlike the neighbouring getters, a stored account's mobile is returned as is, even if
        // null or empty.
        return account != null ? account.getMobile() : "";
    }

    /** 获取昵称
     */
    public String getNickname() {
        final Account account = getAccount();
        return account != null && TextHelper.isNotEmpty(account.getNickname()) ? account.getNickname() : "";
    }

    /** 获取Pi
     */
    public String getPi() {
        final Account account = getAccount();
        return account != null && TextHelper.isNotEmpty(account.getPi()) ? account.getPi() : "";
    }

    /** 获取真实姓名
     */
    public String getRealName() {
        Account account = getAccount();
        return account != null && TextHelper.isNotEmpty(account.getRealName()) ? account.getRealName() : "";
    }

    /** 获取副账号
     */
    public SecondaryAccountLoginResult getSecondaryAccount() {
        // Mirrors getAccount for the secondary account table.
        return DefaultPoolExecutor.getDefault()
                .execute(new Callable<SecondaryAccountLoginResult>() {
                    @Override
                    public SecondaryAccountLoginResult call() throws Exception {
                        if (dbManager == null) {
                            dbManager = AccountManager.with().create();
                        }
                        List<SecondaryAccountLoginResult> list = dbManager.findAll(SecondaryAccountLoginResult.class);
                        return list != null && list.size() > 0 ? list.get(0) : null;
                    }
                });
    }

    /** 获取副账号的昵称
     */
    public String getSecondaryAccountNickname() {
        SecondaryAccountLoginResult secondaryAccount = getSecondaryAccount();
        return secondaryAccount != null && TextHelper.isNotEmpty(secondaryAccount.getNickname()) ? secondaryAccount.getNickname() : "";
    }

    /** 获取token
     */
    public String getToken() {
        Account account = getAccount();
        return account != null && TextHelper.isNotEmpty(account.getToken()) ? account.getToken() : "";
    }

    /** 获取副账号的用户id
     */
    public String getUid() {
        SecondaryAccountLoginResult secondaryAccount = getSecondaryAccount();
        return secondaryAccount != null && TextHelper.isNotEmpty(secondaryAccount.getUid()) ? secondaryAccount.getUid() : "";
    }

    /** 获取用户玩游戏的token
     */
    public String getUserPlayToken() {
        SecondaryAccountLoginResult secondaryAccount = getSecondaryAccount();
        return secondaryAccount != null && TextHelper.isNotEmpty(secondaryAccount.getUserPlayToken()) ? secondaryAccount.getUserPlayToken() : "";
    }

    /** 获取用户名
     */
    public String getUsername() {
        final Account account = getAccount();
        return account != null && TextHelper.isNotEmpty(account.getUsername()) ? account.getUsername() : "";
    }

    /** 是否绑定手机号
     */
    public boolean hasMobile() {
        Account account = getAccount();
        return account != null && TextHelper.isNotEmpty(account.getMobile());
    }

    /** 是否设置安全码
     */
    public boolean hasSecurityCode() {
        Account account = getAccount();
        // True only when has_password is exactly 1; for example 0 or 2 gives false.
        return account != null && account.getHasPassword() == 1;
    }

    /** 是否有Token
     */
    public boolean isAuthToken() {
        // Each getToken call is a separate database read; the result is true only when the stored
        // account has a non-empty token.
        return TextHelper.isNotEmpty(getToken() !=null ? getToken() : "");
    }


    /** 是否实名认证
     */
    public boolean isRealNameAuth() {
        Account account = getAccount();
        // Both an ID card and a real name must be present; either one alone gives false.
        return account != null && TextHelper.isNotEmpty(account.getIdCard()) && TextHelper.isNotEmpty(account.getRealName());
    }

    /**
     * 是否已上报
     */
    public boolean isReport() {
        // Reads the preference set by setPiReport, false if never set; this is separate from the
        // is_report column that modifyIsReport writes.
        return PreferencesHelper.getDefault().getBoolean(KEY_PI_REPORT_STATUS, false);
    }

    /** 修改主账号
     */
    public void modifyAccount(Account account) {
        // Copies eleven profile columns; token, pi and is_report are not among them, so their
        // stored values are kept.
        modifyAccount(new KeyValue("username", account.getUsername()),
                new KeyValue("email", account.getEmail()),
                new KeyValue("mobile", account.getMobile()),
                new KeyValue("score", account.getScore()),
                new KeyValue("nickname", account.getNickname()),
                new KeyValue("real_name", account.getRealName()),
                new KeyValue("id_card", account.getIdCard()),
                new KeyValue("portrait", account.getPortrait()),
                new KeyValue("promote_id", account.getPromoteId()),
                new KeyValue("expires_in", account.getExpiresIn()),
                new KeyValue("has_password", account.getHasPassword())
        );
    }

    /** 修改主账号
     */
    public void modifyAccount(final KeyValue... keyValue) {
        // Updates only the given columns on the row whose id matches the stored account; when no
        // account is stored, nothing is written.
        TaskControllerImpl.with()
                .run(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (dbManager == null) {
                                dbManager = AccountManager.with().create();
                            }
                            // The nested getAccount read supplies the id of the current row.
                            Account account = getAccount();
                            if (account != null) {
                                dbManager.update(Account.class, WhereBuilder.b("id", "=", account.getId()), keyValue);
                            }
                        } catch (DbException e) {
                            LogHelper.e(e.getMessage());
                        }
                    }
                });
    }

    /**
     * 修改是否上报过Pi
     */
    public void modifyIsReport(int isReport) {
        // Writes the database column, not the preference flag that isReport reads.
        modifyAccount(new KeyValue("is_report", isReport));
    }

    /** 修改手机号
     */
    public void modifyMobile(String mobile) {
        modifyAccount(new KeyValue("mobile", mobile));
    }

    /**
     * 修改pi
     */
    public void modifyPi(String pi) {
        modifyAccount(new KeyValue("pi", pi));
    }

    /** 修改真实姓名和身份证号
     */
    public void modifyRealName(String realName, String idCard) {
        modifyAccount(new KeyValue("real_name", realName), new KeyValue("id_card", idCard));
    }

    /** 保存主账号
     */
    public void save(final Account account, final String username, final AuthType authType, final Callback.Callable<Boolean> callable) {
        // Replaces the stored main account, appends a login record, and reports the result through
        // the callback.
        TaskControllerImpl.with()
                .run(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (dbManager == null) {
                                dbManager = AccountManager.with().create();
                            }
                            List<Account> list = dbManager.findAll(Account.class);
                            // For example, with stored ids 3 and 7 and an account with id 7, row 3
                            // is deleted and row 7 is left for saveOrUpdate, leaving one account.
                            for (Account storedAccount : list == null ? Collections.<Account>emptyList() : list) {
                                if (storedAccount.getId() != account.getId()) {
                                    dbManager.deleteById(Account.class, storedAccount.getId());
                                }
                            }
                            dbManager.saveOrUpdate(account);
                            // Every save stores a login record with the username and auth type
                            // name that findLoginRecordByType filters on.
                            dbManager.saveOrUpdate(LoginRecord.create(account.getId(), username, authType.name()));
                            if (callable != null) {
                                // True is reported only after both writes succeed.
                                callable.call(true);
                            }
                        } catch (DbException e) {
                            // False is reported on a DbException; other exceptions are not caught
                            // here.
                            if (callable != null) {
                                callable.call(false);
                            }
                            LogHelper.e(e.getMessage());
                        }
                    }
                });
    }

    /** 保存副账号
     */
    public void saveSecondaryAccount(final SecondaryAccountLoginResult account) {
        // Keeps a single secondary account, matched by uid rather than id.
        TaskControllerImpl.with()
                .run(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (dbManager == null) {
                                dbManager = AccountManager.with().create();
                            }
                            List<SecondaryAccountLoginResult> list = dbManager.findAll(SecondaryAccountLoginResult.class);
                            for (SecondaryAccountLoginResult secondaryAccountLoginResult : list == null ? Collections.<SecondaryAccountLoginResult>emptyList() : list) {
                                // Rows with a different uid are deleted; stored uids must be
                                // non-null for this comparison.
                                if (!secondaryAccountLoginResult.getUid().equals(account.getUid())) {
                                    dbManager.deleteById(SecondaryAccountLoginResult.class, secondaryAccountLoginResult.getUid());
                                }
                            }
                            dbManager.saveOrUpdate(account);
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * 标记用户已上报
     */
    public void setPiReport(boolean status) {
        // Stores the flag in preferences, where isReport reads it back.
        PreferencesHelper.getDefault().put(KEY_PI_REPORT_STATUS, status);
    }

}
