// Stand-in for the portal host's API call holder (plain: the members the connector calls).
package com.pelvaro.cpbm.platform.spi;

import com.vmops.model.User;

import javax.servlet.http.HttpServletRequest;

/**
 * One API request that came through the host's API proxy, with the user it acts for.
 */
public class APICall {

    private final String apiName;
    private final HttpServletRequest request;
    private final User user;

    public APICall(String apiName, HttpServletRequest request, User user) {
        this.apiName = apiName;
        this.request = request;
        this.user = user;
    }

    public String getApiName() {
        return apiName;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public User getUser() {
        return user;
    }
}
