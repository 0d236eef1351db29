/*
 * Describes one POST request: its target URL, a request code, ordered form parameters and the
 * callback that later gets the response body and status. The callback also receives this object,
 * so it can tell requests apart by getRequestCode.
 */
package com.beltania.common.util;

import java.util.LinkedHashMap;

public class HttpPostObject {

    public interface HttpResponseCallback {
        void onHttpResponse(HttpPostObject postObject, String response, int status);
    }

    private final String url;
    private final HttpResponseCallback responseCallback;
    private final String requestCode;
    /**
     * LinkedHashMap keeps parameters in insertion order. Putting an existing key replaces its
     * value but keeps its first position.
     */
    private final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

    public HttpPostObject(String url, HttpResponseCallback responseCallback, String requestCode) {
        this.url = url;
        this.responseCallback = responseCallback;
        this.requestCode = requestCode;
    }

    public void putParam(String key, String value) {
        params.put(key, value);
    }

    public String getParam(String key) {
        return params.get(key);
    }

    /**
     * Returns the live map, so changes made through it alter this request.
     */
    public LinkedHashMap<String, String> getParams() {
        return params;
    }

    public String getURL() {
        return url;
    }

    public HttpResponseCallback getResposeCallback() {
        return responseCallback;
    }

    public String getRequestCode() {
        return requestCode;
    }
}
