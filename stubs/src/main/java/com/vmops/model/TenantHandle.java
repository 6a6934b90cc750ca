// Stand-in for the portal host's tenant handle model (plain: the members the connector calls).
package com.vmops.model;

import java.util.Map;

/**
 * Links a tenant to the object (a cloud domain) a service instance made for it.
 */
public class TenantHandle {

    private Tenant tenant;
    private String serviceInstanceId;
    private Map<String, String> apiCredentials;
    private String handle;
    private String data;
    private boolean shared;

    public TenantHandle() {
    }

    public TenantHandle(Tenant tenant, String serviceInstanceUuid, Map<String, String> apiCredentials) {
        this.tenant = tenant;
        this.serviceInstanceId = serviceInstanceUuid;
        this.apiCredentials = apiCredentials;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    public String getServiceInstanceId() {
        return serviceInstanceId;
    }

    public void setServiceInstanceId(String serviceInstanceId) {
        this.serviceInstanceId = serviceInstanceId;
    }

    public Map<String, String> getApiCredentials() {
        return apiCredentials;
    }

    public void setApiCredentials(Map<String, String> apiCredentials) {
        this.apiCredentials = apiCredentials;
    }

    public String getHandle() {
        return handle;
    }

    public void setHandle(String handle) {
        this.handle = handle;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }
}
