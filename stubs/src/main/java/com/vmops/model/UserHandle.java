// Stand-in for the portal host's user handle model (plain: the members the connector calls).
package com.vmops.model;

import java.util.Map;

/**
 * Links a user to the cloud account a service instance made for it, with its API keys and account data.
 */
public class UserHandle {

    private Long id;
    private User user;
    private String serviceInstanceUuid;
    private Map<String, String> apiCredentials;
    private String data;
    private String handle;

    public UserHandle(User user, String serviceInstanceUuid, Map<String, String> apiCredentials, String data) {
        this.user = user;
        this.serviceInstanceUuid = serviceInstanceUuid;
        this.apiCredentials = apiCredentials;
        this.data = data;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public User getUser() {
        return user;
    }

    public String getServiceInstanceUuid() {
        return serviceInstanceUuid;
    }

    public void setServiceInstanceUuid(String serviceInstanceUuid) {
        this.serviceInstanceUuid = serviceInstanceUuid;
    }

    public Map<String, String> getApiCredentials() {
        return apiCredentials;
    }

    public void setApiCredentials(Map<String, String> apiCredentials) {
        this.apiCredentials = apiCredentials;
    }

    public String getData() {
        return data;
    }

    public String getHandle() {
        return handle;
    }

    public void setHandle(String handle) {
        this.handle = handle;
    }
}
