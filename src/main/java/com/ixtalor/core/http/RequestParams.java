package com.ixtalor.core.http;

import com.ixtalor.core.util.KeyValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Address and string parameters of one request. Every request is a POST, so the parameters go
 * into its form body and none into the query string.
 */
public class RequestParams {
    private final String uri;
    /**
     * Kept in call order; duplicate keys are all sent.
     */
    private final List<KeyValue> params = new ArrayList<>();

    public RequestParams(String uri) {
        this.uri = uri;
    }

    public void addParameter(String key, String value) {
        params.add(new KeyValue(key, value));
    }

    public String getUri() {
        return uri;
    }

    public HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    public List<KeyValue> getQueryStringParams() {
        // Always empty: the parameters go into the body only.
        return Collections.emptyList();
    }

    public List<KeyValue> getBodyParams() {
        // The list itself, not a copy.
        return params;
    }
}
