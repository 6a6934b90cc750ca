/*
 * Holds one resource limit of an account or domain; max is a string, so callers parse it
 * themselves.
 */
package com.pelvaro.cloudplatform.model;

public class ResourceLimit {

    private String resourcetype;
    private String max;
    private String account;
    private String domainid;

    public String getResourceType() {
        return resourcetype;
    }

    public String getMax() {
        return max;
    }
}
