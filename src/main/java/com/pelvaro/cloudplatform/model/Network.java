/*
 * Describes a guest network with its zone, offering, optional VPC, owner and gateway and netmask.
 * Getters expose only the id, the state and the list of services.
 */
package com.pelvaro.cloudplatform.model;

import java.util.List;

/**
 * A guest network; services come from the repeated service elements.
 */
public class Network {

    private String id;
    private String name;
    private String state;
    private String zoneid;
    private String networkofferingid;
    private String vpcid;
    private String account;
    private String domainid;
    private String gateway;
    private String netmask;
    /**
     * Stays null until filled from the reply, so callers should check before iterating.
     */
    private List<Service> services;

    public String getId() {
        return id;
    }

    public String getState() {
        return state;
    }

    public List<Service> getServices() {
        return services;
    }
}
