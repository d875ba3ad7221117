/*
 * Maps @Table classes to SQLite tables by reflection. columns picks the non-static @Column fields,
 * and table quotes the name and runs CREATE TABLE IF NOT EXISTS the first time a class is seen.
 * Every write goes through exec, which turns SQLException into DbException. Reads go through find,
 * shared by findAll and Selector: it builds SELECT * with an optional bound condition and order,
 * then fills a new instance for each row.
 */
package com.ixtalor.core.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.ixtalor.core.db.annotation.Column;
import com.ixtalor.core.db.annotation.Table;
import com.ixtalor.core.db.sqlite.WhereBuilder;
import com.ixtalor.core.ex.DbException;
import com.ixtalor.core.provider.ApplicationWrapper;
import com.ixtalor.core.util.KeyValue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DbManager over one database file in the app's database folder. SQLiteDatabase serialises the
 * statements, and table creation is synchronised, so one instance serves every thread.
 */
public final class DbManagerImpl implements DbManager {

    /**
     * One entry per database name, touched only inside the class lock of getInstance.
     */
    private static final Map<String, DbManagerImpl> INSTANCES = new HashMap<>();

    private final SQLiteDatabase database;
    /**
     * Classes whose CREATE TABLE has already run in this process; read and written only inside the
     * synchronized table method.
     */
    private final Set<Class<?>> createdTables = new HashSet<>();

    private DbManagerImpl(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Opens the database on the first call for a name; later calls get the same instance and the
     * rest of their config is ignored.
     */
    public static synchronized DbManager getInstance(DaoConfig config) throws DbException {
        DbManagerImpl db = INSTANCES.get(config.getDbName());
        if (db == null) {
            try {
                SQLiteDatabase database = ApplicationWrapper.context().getApplicationContext()
                        .openOrCreateDatabase(config.getDbName(), Context.MODE_PRIVATE, null);
                // There is no upgrade step; the version is only recorded.
                database.setVersion(config.getDbVersion());
                db = new DbManagerImpl(database);
            } catch (SQLException e) {
                throw new DbException(e.getMessage());
            }
            // The listener runs before the instance is stored and while the class lock is still
            // held, so another thread asking for the same name waits until it returns.
            if (config.getDbOpenListener() != null) {
                config.getDbOpenListener().onDbOpened(db);
            }
            INSTANCES.put(config.getDbName(), db);
        }
        return db;
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return database;
    }

    @Override
    public <T> List<T> findAll(Class<T> entityType) throws DbException {
        return find(entityType, null, null);
    }

    @Override
    public <T> Selector<T> selector(Class<T> entityType) {
        return new Selector<>(this, entityType);
    }

    @Override
    public void delete(Class<?> entityType) throws DbException {
        // With no WHERE, every row goes. Like every operation here, this creates the table first
        // if it is the class's first use.
        exec("DELETE FROM " + table(entityType));
    }

    @Override
    public void delete(Class<?> entityType, WhereBuilder where) throws DbException {
        // The condition's text is spliced into the SQL and its one value is bound to the ? mark.
        exec("DELETE FROM " + table(entityType) + " WHERE " + where.getSql(), where.getArgs());
    }

    @Override
    public void deleteById(Class<?> entityType, Object id) throws DbException {
        // Each @Column field marked isId gets its own delete with the same id. A class with no id
        // column deletes nothing.
        for (Field field : columns(entityType)) {
            Column column = field.getAnnotation(Column.class);
            if (column.isId()) {
                delete(entityType, WhereBuilder.b(column.name(), "=", id));
            }
        }
    }

    @Override
    public void saveOrUpdate(Object entity) throws DbException {
        String table = table(entity.getClass());
        List<Field> fields = columns(entity.getClass());
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        Object[] values = new Object[fields.size()];
        try {
            for (int i = 0; i < fields.size(); i++) {
                Field field = fields.get(i);
                // Names, marks and values share index i, so the Nth name lines up with the Nth ?
                // and values[N]. For example, fields id and name give ("id", "name") VALUES (?,
                // ?).
                names.append(i > 0 ? ", " : "").append(quote(field.getAnnotation(Column.class).name()));
                marks.append(i > 0 ? ", ?" : "?");
                values[i] = field.get(entity);
            }
        } catch (IllegalAccessException e) {
            throw new DbException(e.getMessage());
        }
        // INSERT OR REPLACE relies on the PRIMARY KEY that table created, so a row with the same
        // id is replaced whole.
        exec("INSERT OR REPLACE INTO " + table + " (" + names + ") VALUES (" + marks + ")", values);
    }

    @Override
    public void update(Class<?> entityType, WhereBuilder where, KeyValue... columns) throws DbException {
        StringBuilder sql = new StringBuilder("UPDATE ").append(table(entityType)).append(" SET ");
        List<Object> args = new ArrayList<>();
        for (int i = 0; i < columns.length; i++) {
            sql.append(i > 0 ? ", " : "").append(quote(columns[i].key)).append(" = ?");
            args.add(columns[i].value);
        }
        sql.append(" WHERE ").append(where.getSql());
        // The SET values go first and the WHERE value last, matching the order of the ? marks. Two
        // columns and one condition give args [v1, v2, w].
        for (Object arg : where.getArgs()) {
            args.add(arg);
        }
        exec(sql.toString(), args.toArray());
    }

    <T> List<T> find(Class<T> entityType, WhereBuilder where, String orderBy) throws DbException {
        // A null where or orderBy drops that clause. orderBy is inserted as given, already quoted
        // by Selector.
        String sql = "SELECT * FROM " + table(entityType)
                + (where != null ? " WHERE " + where.getSql() : "")
                + (orderBy != null ? " ORDER BY " + orderBy : "");
        String[] args = null;
        if (where != null) {
            Object[] values = where.getArgs();
            args = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                // rawQuery takes only strings, so each value goes through String.valueOf; a null
                // value becomes the text "null".
                args[i] = String.valueOf(values[i]);
            }
        }
        List<Field> fields = columns(entityType);
        List<T> result = new ArrayList<>();
        try (Cursor cursor = database.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                // Needs a no-argument constructor. Without one, the ReflectiveOperationException
                // surfaces as DbException.
                T entity = entityType.getDeclaredConstructor().newInstance();
                for (Field field : fields) {
                    // Columns are found by name, so the column order of SELECT * doesn't matter. A
                    // missing column throws IllegalArgumentException, which becomes DbException.
                    int index = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
                    Class<?> type = field.getType();
                    // Only int and long are read as numbers. Every other field is set from the
                    // string, so a field that is not a String would throw IllegalArgumentException
                    // at set.
                    if (type == int.class) {
                        field.setInt(entity, cursor.getInt(index));
                    } else if (type == long.class) {
                        field.setLong(entity, cursor.getLong(index));
                    } else {
                        field.set(entity, cursor.getString(index));
                    }
                }
                result.add(entity);
            }
        } catch (SQLException | IllegalArgumentException | ReflectiveOperationException e) {
            throw new DbException(e.getMessage());
        }
        return result;
    }

    /**
     * Every write passes through here, so each SQLException reaches the caller as DbException
     * carrying the same message.
     */
    private void exec(String sql, Object... args) throws DbException {
        try {
            database.execSQL(sql, args);
        } catch (SQLException e) {
            throw new DbException(e.getMessage());
        }
    }

    /**
     * The quoted table name of a @Table class; the table is created on first use.
     */
    private synchronized String table(Class<?> entityType) throws DbException {
        // Synchronized so that two threads can't both build the CREATE for one class. IF NOT
        // EXISTS also covers a table left by an earlier process.
        String table = quote(entityType.getAnnotation(Table.class).name());
        if (!createdTables.contains(entityType)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
            List<Field> fields = columns(entityType);
            for (int i = 0; i < fields.size(); i++) {
                Field field = fields.get(i);
                Column column = field.getAnnotation(Column.class);
                Class<?> type = field.getType();
                // int and long fields become INTEGER and all others TEXT; the isId column gets
                // PRIMARY KEY. For example, int id (isId) and String name give ("id" INTEGER
                // PRIMARY KEY, "name" TEXT).
                sql.append(i > 0 ? ", " : "").append(quote(column.name()))
                        .append(type == int.class || type == long.class ? " INTEGER" : " TEXT")
                        .append(column.isId() ? " PRIMARY KEY" : "");
            }
            exec(sql.append(")").toString());
            // Recorded only after exec succeeds, so a failed CREATE is tried again on the next
            // call.
            createdTables.add(entityType);
        }
        return table;
    }

    /**
     * Counts only the class's own declared fields, not inherited ones. setAccessible lets find and
     * saveOrUpdate read and set private fields.
     */
    private static List<Field> columns(Class<?> entityType) {
        List<Field> fields = new ArrayList<>();
        for (Field field : entityType.getDeclaredFields()) {
            if (field.isAnnotationPresent(Column.class) && !Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * Double quotes make SQLite read the text as an identifier, so a reserved word such as option
     * works as a table or column name.
     */
    private static String quote(String name) {
        return "\"" + name + "\"";
    }
}
