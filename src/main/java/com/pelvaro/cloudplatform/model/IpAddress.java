/*
 * Pairs a public address's id with its address text.
 */
package com.pelvaro.cloudplatform.model;

public class IpAddress {

    private String id;
    private String ipaddress;

    public String getId() {
        return id;
    }

    public String getIpaddress() {
        return ipaddress;
    }
}
