package com.ixtalor.core.db;

import com.ixtalor.core.db.sqlite.WhereBuilder;
import com.ixtalor.core.ex.DbException;

import java.util.List;

/**
 * A query on one table, with an optional condition and order.
 */
public class Selector<T> {
    private final DbManagerImpl db;
    private final Class<T> entityType;
    private WhereBuilder where;
    private String orderBy;

    Selector(DbManagerImpl db, Class<T> entityType) {
        this.db = db;
        this.entityType = entityType;
    }

    /**
     * One condition only; a later call replaces the earlier one.
     */
    public Selector<T> where(WhereBuilder where) {
        this.where = where;
        return this;
    }

    public Selector<T> orderBy(String column, boolean desc) {
        // The column is quoted; the order is ascending unless desc is set.
        this.orderBy = "\"" + column + "\"" + (desc ? " DESC" : "");
        return this;
    }

    /**
     * An empty list when no row matches.
     */
    public List<T> findAll() throws DbException {
        // Each call runs the query again.
        return db.find(entityType, where, orderBy);
    }
}
