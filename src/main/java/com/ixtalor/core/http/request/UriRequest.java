/*
 * send opens a connection to the params' uri, writes the encoded body, reads the status and then
 * the matching stream, and disconnects in finally. encode builds the form body, and read drains a
 * stream into a UTF-8 string. Every IOException, from opening to reading, is logged with the uri
 * and replaced by one fixed-message HttpException.
 */
package com.ixtalor.core.http.request;

import com.ixtalor.core.ex.HttpException;
import com.ixtalor.core.http.RequestParams;
import com.ixtalor.core.util.KeyValue;
import com.ixtalor.core.util.LogHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * One request on the wire, as the RequestTracker sees it: a POST of form-encoded UTF-8 parameters
 * over HttpURLConnection.
 */
public class UriRequest {
    /**
     * Applies to connecting and to each blocking read separately, so a slow answer can take longer
     * than fifteen seconds in total.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    private final RequestParams params;

    public UriRequest(RequestParams params) {
        this.params = params;
    }

    public String getRequestUri() {
        return params.getUri();
    }

    /**
     * Sends the request and blocks until the answer text has been read. A non-2xx answer throws an
     * HttpException with the answer text (or the status when it is empty); a transport failure
     * throws one with "网络异常".
     */
    public String send() throws HttpException {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(params.getUri()).openConnection();
            try {
                conn.setConnectTimeout(TIMEOUT_MILLIS);
                conn.setReadTimeout(TIMEOUT_MILLIS);
                conn.setRequestMethod(params.getMethod().name());
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(encode(params.getBodyParams()).getBytes(StandardCharsets.UTF_8));
                }
                int code = conn.getResponseCode();
                boolean ok = code >= 200 && code < 300;
                // Non-2xx answers carry their body on the error stream, which can be null; read
                // returns "" for that case.
                String text = read(ok ? conn.getInputStream() : conn.getErrorStream());
                if (!ok) {
                    // A 404 with an empty body yields "HTTP 404 Not Found". A non-empty body, such
                    // as a server's error message, is used as it is.
                    throw new HttpException(text.isEmpty() ? "HTTP " + code + " " + conn.getResponseMessage() : text);
                }
                return text;
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            // The HttpException thrown for a bad status is not an IOException, so it passes this
            // catch with its own message.
            LogHelper.e(params.getUri() + " " + e);
            throw new HttpException("网络异常");
        }
    }

    private static String encode(List<KeyValue> pairs) throws IOException {
        StringBuilder form = new StringBuilder();
        for (KeyValue kv : pairs) {
            // Pairs are joined by & with keys and values URL-encoded in UTF-8, and a null value
            // becomes empty. For example, a=1 and b="x y" give a=1&b=x+y.
            form.append(form.length() > 0 ? "&" : "")
                    .append(URLEncoder.encode(kv.key, "UTF-8")).append('=')
                    .append(URLEncoder.encode(kv.value == null ? "" : String.valueOf(kv.value), "UTF-8"));
        }
        return form.toString();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream input = in) {
            byte[] buffer = new byte[8192];
            // Loops until read returns -1 at end of stream, copying only the n bytes each read
            // filled.
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
