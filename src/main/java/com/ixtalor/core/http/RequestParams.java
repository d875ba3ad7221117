package com.ixtalor.core.http;

import com.ixtalor.core.util.KeyValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Address, method and string parameters of one request. The parameters go into the query string
 * of a GET and into the form body of a POST.
 */
public class RequestParams {
    private final String uri;
    private final HttpMethod method;
    private final List<KeyValue> params = new ArrayList<>();

    public RequestParams(String uri, HttpMethod method) {
        this.uri = uri;
        this.method = method;
    }

    public void addParameter(String key, String value) {
        params.add(new KeyValue(key, value));
    }

    public String getUri() {
        return uri;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public List<KeyValue> getQueryStringParams() {
        return method == HttpMethod.GET ? params : Collections.<KeyValue>emptyList();
    }

    public List<KeyValue> getBodyParams() {
        return method == HttpMethod.POST ? params : Collections.<KeyValue>emptyList();
    }
}
