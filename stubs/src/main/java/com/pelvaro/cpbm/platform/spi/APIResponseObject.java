// Stand-in for the portal host's API response holder (plain: the members the connector calls).
package com.pelvaro.cpbm.platform.spi;

import java.util.Map;

/**
 * The HTTP answer the host's API proxy writes back: status, headers and body.
 */
public class APIResponseObject {

    private final int status;
    private final Map<String, String> headers;
    private final String body;

    public APIResponseObject(int status, Map<String, String> headers, String body) {
        this.status = status;
        this.headers = headers;
        this.body = body;
    }

    public int getStatus() {
        return status;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getBody() {
        return body;
    }
}
