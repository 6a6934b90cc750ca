/*
 * Describes a disk offering by id, name and size; iscustomized is a primitive boolean, so it reads
 * false unless set.
 */
package com.pelvaro.cloudplatform.model;

public class DiskOffering {

    private String id;
    private String name;
    private Long disksize;
    private boolean iscustomized;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean getIscustomized() {
        return iscustomized;
    }
}
