// Stand-in for the portal host's sales channel model (plain: the members the connector calls).
package com.vmops.model;

public class Channel {

    private String uuid;
    private String name;

    public Channel(String uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }
}
