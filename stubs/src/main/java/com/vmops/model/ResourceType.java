// Stand-in for the portal host's resource type model (plain: the members the connector calls).
package com.vmops.model;

/**
 * The kind of resource a subscription is for (VirtualMachine, Volume, Network ...).
 */
public class ResourceType {

    private final String resourceTypeName;

    public ResourceType(String resourceTypeName) {
        this.resourceTypeName = resourceTypeName;
    }

    public String getResourceTypeName() {
        return resourceTypeName;
    }
}
