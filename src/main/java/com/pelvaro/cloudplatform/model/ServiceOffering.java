/*
 * Describes a compute offering: id, name, CPU count and speed, and memory, with getters for id and
 * name only.
 */
package com.pelvaro.cloudplatform.model;

public class ServiceOffering {

    private String id;
    private String name;
    private Integer cpunumber;
    private Integer cpuspeed;
    private Integer memory;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
