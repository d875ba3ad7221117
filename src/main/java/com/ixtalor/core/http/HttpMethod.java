/*
 * The two request verbs; RequestParams only ever reports POST.
 */
package com.ixtalor.core.http;

public enum HttpMethod {
    GET,
    POST
}
