package com.ixtalor.core.db.sqlite;

/**
 * One condition of a WHERE clause; the value is bound as a parameter.
 */
public class WhereBuilder {
    private final String sql;
    private final Object value;

    private WhereBuilder(String sql, Object value) {
        this.sql = sql;
        this.value = value;
    }

    /**
     * @param op a SQL comparison operator, e.g. "="
     */
    public static WhereBuilder b(String column, String op, Object value) {
        // Example: b("id", "=", 7) gives "id" = ? with 7 bound.
        return new WhereBuilder("\"" + column + "\" " + op + " ?", value);
    }

    public String getSql() {
        return sql;
    }

    public Object[] getArgs() {
        // A new array on each call, always holding exactly one value.
        return new Object[]{value};
    }
}
