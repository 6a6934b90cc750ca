/*
 * Describes a network offering: its name, whether it serves VPCs, its guest IP type, state,
 * conserve mode and the services it supplies.
 */
package com.pelvaro.cloudplatform.model;

import java.util.List;

/**
 * A network offering; services come from the repeated service elements.
 */
public class NetworkOffering {

    private String id;
    private String name;
    private boolean conservemode;
    private boolean forvpc;
    private String guestiptype;
    private String state;
    private List<Service> services;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * conservemode is a primitive boolean, so this reads false when no value was set.
     */
    public boolean isConserveMode() {
        return conservemode;
    }

    public List<Service> getServices() {
        return services;
    }
}
