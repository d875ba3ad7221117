package com.ixtalor.core.ex;

/**
 * A failed request; the message is the server or HTTP error text shown to the user.
 */
public class HttpException extends Exception {
    /**
     * Message only; no status code or cause is kept.
     */
    public HttpException(String detailMessage) {
        super(detailMessage);
    }
}
