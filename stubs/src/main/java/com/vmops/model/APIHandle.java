// Stand-in for the portal host's registered API handle (plain: the members the connector calls).
package com.vmops.model;

/**
 * An API group a service instance registered with the host's API proxy, and the URL suffix it answers on.
 */
public class APIHandle {

    private final String name;
    private final String handle;
    private final String serviceInstanceUuid;

    public APIHandle(String name, String handle, String serviceInstanceUuid) {
        this.name = name;
        this.handle = handle;
        this.serviceInstanceUuid = serviceInstanceUuid;
    }

    public String getName() {
        return name;
    }

    public String getHandle() {
        return handle;
    }

    public String getServiceInstanceUuid() {
        return serviceInstanceUuid;
    }
}
