/*
 * Names a VPC by id and name within a zone; only id and name have setters.
 */
package com.pelvaro.cloudplatform.model;

public class VPC {

    private String id;
    private String name;
    private String zoneid;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
