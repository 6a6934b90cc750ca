/*
 * Holds one security group attached to a VM: id, name, description and owning account and domain.
 * Only setters exist, so values are assigned one element at a time.
 */
package com.pelvaro.cloudplatform.model;

/**
 * A security group of a VM, filled by VMConverter.
 */
public class SecurityGroup {

    private String id;
    private String account;
    private String description;
    private String domain;
    private String domainid;
    private String name;

    public void setId(String id) {
        this.id = id;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * setDomain and setDomainid write two separate string fields; mixing them up still compiles.
     */
    public void setDomainid(String domainid) {
        this.domainid = domainid;
    }

    public void setName(String name) {
        this.name = name;
    }
}
