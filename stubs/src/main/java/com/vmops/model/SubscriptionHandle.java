// Stand-in for the portal host's subscription handle model (plain: the members the connector calls).
package com.vmops.model;

import java.util.Date;

/**
 * Links a subscription to the cloud resource a service instance made for it.
 */
public class SubscriptionHandle {

    private final Subscription subscription;
    private final String resourceHandle;
    private final String serviceInstanceUuid;
    private final String resourceType;
    private final User createdBy;
    private String data;
    private boolean active = true;
    private Date deactivatedAt;
    private User deactivatedBy;

    public SubscriptionHandle(Subscription subscription, String resourceHandle, String serviceInstanceUuid,
            String resourceType, User createdBy) {
        this.subscription = subscription;
        this.resourceHandle = resourceHandle;
        this.serviceInstanceUuid = serviceInstanceUuid;
        this.resourceType = resourceType;
        this.createdBy = createdBy;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public String getResourceHandle() {
        return resourceHandle;
    }

    public String getServiceInstanceUuid() {
        return serviceInstanceUuid;
    }

    public String getResourceType() {
        return resourceType;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Date getDeactivatedAt() {
        return deactivatedAt;
    }

    public void setDeactivatedAt(Date deactivatedAt) {
        this.deactivatedAt = deactivatedAt;
    }

    public User getDeactivatedBy() {
        return deactivatedBy;
    }

    public void setDeactivatedBy(User deactivatedBy) {
        this.deactivatedBy = deactivatedBy;
    }
}
