/*
 * Stores the SDK configuration (Option) in its own SQLite database, using the same lazily created
 * singleton DbManager and reopen-if-null pattern as AccountManager. getOption reads on
 * DefaultPoolExecutor and returns the first stored row, and the field getters turn a missing
 * option or empty field into "". save runs through TaskControllerImpl, removes options stored for
 * other game ids, writes the given one, and reports success or failure through the callback.
 */
package com.ixtalor.sdk.data.db;

import com.ixtalor.core.db.DbManager;
import com.ixtalor.core.db.DbManagerImpl;
import com.ixtalor.core.ex.DbException;
import com.ixtalor.core.task.TaskControllerImpl;
import com.ixtalor.core.thread.DefaultPoolExecutor;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.sdk.data.Option;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public class OptionManager {
    private static final String DB_NAME = "xian_tu_option.db";

    /**
     * Volatile so the double-checked locking in with() publishes only a fully built instance.
     */
    private static volatile OptionManager manager = null;
    private DbManager dbManager;

    public static OptionManager with() {
        if (manager == null) {
            synchronized (OptionManager.class) {
                if (manager == null) {
                    manager = new OptionManager();
                }
            }
        }
        return manager;
    }

    /**
     * A failed open is logged and leaves dbManager null, which later calls retry.
     */
    private OptionManager() {
        try {
            dbManager = create();
        } catch (DbException e) {
            LogHelper.e(e.getMessage());
        }
    }

    /**
     * Write-ahead logging lets pool reads run alongside task-controller writes.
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

    /** 获取accessKey
     */
    public String getAccessKey() {
        Option option = getOption();
        return option != null && TextHelper.isNotEmpty(option.getAccessKey()) ? option.getAccessKey() : "";
    }

    /** 获取游戏id
     */
    public String getGameId() {
        Option option = getOption();
        return option != null && TextHelper.isNotEmpty(option.getGameId()) ? option.getGameId() : "";
    }

    /** 获取游戏名称
     */
    public String getGameName() {
        Option option = getOption();
        return option != null && TextHelper.isNotEmpty(option.getGameName()) ? option.getGameName() : "";
    }

    /** 获取配置
     */
    public Option getOption() {
        // Returns null only when the table is empty; on a DbException callers get a newly built
        // Option instead of null.
        return DefaultPoolExecutor.getDefault()
                .execute(new Callable<Option>() {
                    @Override
                    public Option call() {
                        try {
                            if (dbManager == null) {
                                // with() returns this same instance, so this retries the open that
                                // failed before.
                                dbManager = OptionManager.with().create();
                            }
                            List<Option> list = dbManager.findAll(Option.class);
                            return list != null && list.size() > 0 ? list.get(0) : null;
                        } catch (DbException ex) {
                            return new Option();
                        }
                    }
                });
    }

    /** 获取推广账号
     */
    public String getPromoteAccount() {
        Option option = getOption();
        return option != null && TextHelper.isNotEmpty(option.getPromoteAccount()) ? option.getPromoteAccount() : "";
    }

    /** 获取推广id
     */
    public String getPromoteId() {
        Option option = getOption();
        return option != null && TextHelper.isNotEmpty(option.getPromoteId()) ? option.getPromoteId() : "";
    }

    /** 保存配置
     */
    public void save(final Option option, final Option.OnOptionSaveCallback callback) {
        TaskControllerImpl.with()
                .run(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (dbManager == null) {
                                dbManager = OptionManager.with().create();
                            }
                            List<Option> list = dbManager.findAll(Option.class);
                            for (Option storedOption : list == null ? Collections.<Option>emptyList() : list) {
                                // One option per game id is kept; for example, stored games "a"
                                // and "b" with an option for "b" deletes "a". Stored game ids must
                                // be non-null.
                                if (!storedOption.getGameId().equals(option.getGameId())) {
                                    dbManager.deleteById(Option.class, storedOption.getGameId());
                                }
                            }
                            dbManager.saveOrUpdate(option);
                            if (callback != null) {
                                // onSuccess receives the same object that was passed in.
                                callback.onSuccess(option);
                            }
                        } catch (DbException e) {
                            // The DbException detail is logged; the callback gets only a fixed
                            // message.
                            LogHelper.e("初始化SDK失败:" + e.getMessage());
                            if (callback != null) {
                                callback.onFailure("初始化SDK失败!");
                            }
                        }
                    }
                });
    }

}
