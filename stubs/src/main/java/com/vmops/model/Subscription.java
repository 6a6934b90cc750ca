// Stand-in for the portal host's subscription model (plain: the members the connector calls).
package com.vmops.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A tenant user's order of one resource (a VM, a volume, a network) with its JSON configuration and
 * the handles of what a service instance made for it.
 */
public class Subscription {

    private Long id;
    private String configurationData;
    private ResourceType resourceType;
    private Tenant tenant;
    private User user;
    private final List<SubscriptionHandle> handles = new ArrayList<SubscriptionHandle>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getConfigurationData() {
        return configurationData;
    }

    public void setConfigurationData(String configurationData) {
        this.configurationData = configurationData;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public void setResourceType(ResourceType resourceType) {
        this.resourceType = resourceType;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public List<SubscriptionHandle> getHandles() {
        return handles;
    }

    public void addHandle(SubscriptionHandle handle) {
        handles.add(handle);
    }

    /**
     * The latest handle, active or not; null when there is none.
     */
    public SubscriptionHandle getHandle() {
        return handles.isEmpty() ? null : handles.get(handles.size() - 1);
    }

    /**
     * The latest active handle; null when there is none.
     */
    public SubscriptionHandle getActiveHandle() {
        for (int i = handles.size() - 1; i >= 0; i--) {
            if (handles.get(i).isActive()) {
                return handles.get(i);
            }
        }
        return null;
    }
}
