/*
 * Describes a zone and its network type, one of the two nested enum values; getNetworkType returns
 * null when no type was set.
 */
package com.pelvaro.cloudplatform.model;

public class Zone {

    public enum NetworkType {
        Basic, Advanced
    }

    private String id;
    private String name;
    private NetworkType networktype;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public NetworkType getNetworkType() {
        return networktype;
    }
}
