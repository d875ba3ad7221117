package com.ixtalor.core.http.request;

import com.ixtalor.core.ex.HttpException;

/**
 * One request on the wire, as the RequestTracker sees it.
 */
public abstract class UriRequest {

    public abstract String getRequestUri();

    /**
     * Sends the request and blocks until the answer text has been read.
     */
    public abstract String send() throws HttpException;
}
