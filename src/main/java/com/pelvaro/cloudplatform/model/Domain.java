/*
 * Describes a domain by id, name, path and parent domain id; getters cover the first three.
 */
package com.pelvaro.cloudplatform.model;

public class Domain {

    private String id;
    private String name;
    private String path;
    private String parentdomainid;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
