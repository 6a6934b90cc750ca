/*
 * Bundles four cloud identifiers of a portal user: user id, account id, domain id and account
 * name. Getter and setter pairs plus the no-argument constructor let json-lib fill the bean from
 * JSON and write it back. The four-argument constructor sets every field in one call.
 */
package com.pelvaro.cloudplatform.model;

/**
 * Cloud ids of a portal user, kept as JSON in the user handle's data (json-lib bean).
 */
public class Data {

    private String cloudStackUserId;
    private String cloudStackAccountId;
    private String cloudStackDomainId;
    private String accountName;

    /**
     * json-lib creates the bean empty through this constructor and then fills it with the setters,
     * so it must stay public and without arguments.
     */
    public Data() {
    }

    /**
     * Argument order is user id, account id, domain id, account name; all are strings, so swapping
     * two of them still compiles.
     */
    public Data(String cloudStackUserId, String cloudStackAccountId, String cloudStackDomainId, String accountName) {
        this.cloudStackUserId = cloudStackUserId;
        this.cloudStackAccountId = cloudStackAccountId;
        this.cloudStackDomainId = cloudStackDomainId;
        this.accountName = accountName;
    }

    public String getCloudStackUserId() {
        return cloudStackUserId;
    }

    public void setCloudStackUserId(String cloudStackUserId) {
        this.cloudStackUserId = cloudStackUserId;
    }

    public String getCloudStackAccountId() {
        return cloudStackAccountId;
    }

    public void setCloudStackAccountId(String cloudStackAccountId) {
        this.cloudStackAccountId = cloudStackAccountId;
    }

    public String getCloudStackDomainId() {
        return cloudStackDomainId;
    }

    public void setCloudStackDomainId(String cloudStackDomainId) {
        this.cloudStackDomainId = cloudStackDomainId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }
}
