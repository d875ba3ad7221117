package com.ixtalor.core.db;

import android.database.sqlite.SQLiteDatabase;

import com.ixtalor.core.db.sqlite.WhereBuilder;
import com.ixtalor.core.ex.DbException;
import com.ixtalor.core.util.KeyValue;

import java.util.List;

/**
 * Stores objects of @Table classes in one SQLite database; each table is created on first use.
 */
public interface DbManager {

    /**
     * The open database, for statements the manager does not cover.
     */
    SQLiteDatabase getDatabase();

    /**
     * An empty list when the table has no rows.
     */
    <T> List<T> findAll(Class<T> entityType) throws DbException;

    <T> Selector<T> selector(Class<T> entityType) throws DbException;

    /**
     * Deletes every row.
     */
    void delete(Class<?> entityType) throws DbException;

    /**
     * Deletes only the rows that match the one condition.
     */
    void delete(Class<?> entityType, WhereBuilder where) throws DbException;

    void deleteById(Class<?> entityType, Object id) throws DbException;

    /**
     * Inserts the object, or replaces the row with the same id.
     */
    void saveOrUpdate(Object entity) throws DbException;

    /**
     * Sets only the listed columns of the matching rows.
     */
    void update(Class<?> entityType, WhereBuilder where, KeyValue... columns) throws DbException;

    /**
     * Called once per database name, when it is first opened.
     */
    interface DbOpenListener {
        void onDbOpened(DbManager db);
    }

    class DaoConfig {
        /**
         * The file name in the app's database folder; also the key under which instances are
         * shared.
         */
        private String dbName;
        /**
         * Passed to setVersion; defaults to 1.
         */
        private int dbVersion = 1;
        private DbOpenListener dbOpenListener;

        public String getDbName() {
            return dbName;
        }

        public DaoConfig setDbName(String dbName) {
            this.dbName = dbName;
            return this;
        }

        public int getDbVersion() {
            return dbVersion;
        }

        public DaoConfig setDbVersion(int dbVersion) {
            this.dbVersion = dbVersion;
            return this;
        }

        public DbOpenListener getDbOpenListener() {
            return dbOpenListener;
        }

        public DaoConfig setDbOpenListener(DbOpenListener dbOpenListener) {
            this.dbOpenListener = dbOpenListener;
            return this;
        }
    }
}
