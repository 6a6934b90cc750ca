/*
 * Describes a disk volume: name, state, type, size, zone, disk offering and VM id, with getters
 * for id, name and state.
 */
package com.pelvaro.cloudplatform.model;

public class Volume {

    private String id;
    private String name;
    private String state;
    private String type;
    private Long size;
    private String zoneid;
    private String diskofferingid;
    private String virtualmachineid;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getState() {
        return state;
    }
}
