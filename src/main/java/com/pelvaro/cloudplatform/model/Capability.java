/*
 * Holds the cloud version string from a listCapabilities reply; the tests pass it to
 * isCloudStackActonOrAbove.
 */
package com.pelvaro.cloudplatform.model;

/**
 * The reply of listCapabilities.
 */
public class Capability {

    private String cloudstackversion;

    public String getCloudstackversion() {
        return cloudstackversion;
    }
}
