package com.ixtalor.core.ex;

/**
 * Thrown by every database operation.
 */
public class DbException extends Exception {
    /**
     * Carries only the cause's message; the cause itself is not kept.
     */
    public DbException(String detailMessage) {
        super(detailMessage);
    }
}
