/*
 * Holds one network interface of a VM: its network, address, netmask and gateway, MAC address,
 * traffic type, type, default flag, and broadcast and isolation URIs. It exposes setters only, so
 * values go in one field at a time.
 */
package com.pelvaro.cloudplatform.model;

/**
 * A nic of a VM, filled by VMConverter.
 */
public class Nic {

    private String id;
    private String networkid;
    private String netmask;
    private String gateway;
    private String ipaddress;
    private String traffictype;
    private String type;
    /**
     * Boxed, so it stays null, distinct from false, when never set.
     */
    private Boolean isdefault;
    private String macaddress;
    private String broadcasturi;
    private String isolationuri;

    public void setId(String id) {
        this.id = id;
    }

    public void setNetworkid(String networkid) {
        this.networkid = networkid;
    }

    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public void setIpaddress(String ipaddress) {
        this.ipaddress = ipaddress;
    }

    /**
     * Method names are camel case while fields are lower case; setTrafficType writes traffictype,
     * and setIsDefault, setBroadcastUri and setIsolationUri follow the same pattern.
     */
    public void setTrafficType(String traffictype) {
        this.traffictype = traffictype;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setIsDefault(Boolean isdefault) {
        this.isdefault = isdefault;
    }

    public void setMacaddress(String macaddress) {
        this.macaddress = macaddress;
    }

    public void setBroadcastUri(String broadcasturi) {
        this.broadcasturi = broadcasturi;
    }

    public void setIsolationUri(String isolationuri) {
        this.isolationuri = isolationuri;
    }
}
