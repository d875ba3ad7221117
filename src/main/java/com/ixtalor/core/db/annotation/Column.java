package com.ixtalor.core.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field stored as a table column; fields without it are not stored.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    /**
     * Used in CREATE TABLE and matched against the result's column names when rows are read.
     */
    String name();

    /**
     * The primary key column.
     */
    boolean isId() default false;

    /**
     * Every key sets this false and is stored as given; it is not read.
     */
    boolean autoGen() default true;
}
