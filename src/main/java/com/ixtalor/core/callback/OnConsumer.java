/*
 * A one-method callback that takes a single value and returns nothing.
 */
package com.ixtalor.core.callback;

public interface OnConsumer<T> {
    void accept(T t);
}
