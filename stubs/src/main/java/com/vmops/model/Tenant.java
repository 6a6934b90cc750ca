// Stand-in for the portal host's tenant model (plain: the members the connector calls).
package com.vmops.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A customer account of the portal: its owner, the channel it came from and its handles on service instances.
 */
public class Tenant {

    private Long id;
    private String uuid;
    private String name;
    private String accountId;
    private String param;
    private String path;
    private String accountType;
    private User owner;
    private Channel sourceChannel;
    private final List<TenantHandle> handles = new ArrayList<TenantHandle>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public Channel getSourceChannel() {
        return sourceChannel;
    }

    public void setSourceChannel(Channel sourceChannel) {
        this.sourceChannel = sourceChannel;
    }

    public List<TenantHandle> getHandles() {
        return handles;
    }

    public void addHandle(TenantHandle handle) {
        handles.add(handle);
    }
}
