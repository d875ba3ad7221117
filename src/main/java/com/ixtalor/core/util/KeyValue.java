package com.ixtalor.core.util;

/**
 * A named value: a column update or a request parameter.
 */
public class KeyValue {
    /**
     * Both fields are fixed at construction. The value may be of any type, or null.
     */
    public final String key;
    public final Object value;

    public KeyValue(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
