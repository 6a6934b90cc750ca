package com.pelvaro.cloudplatform.model;

/**
 * A cloud account (listAccounts / createAccount). Field names follow the reply's elements.
 */
public class Account {

    private String id;
    private String name;
    private String accounttype;
    private String domainid;
    private String domain;
    private String state;

    public String getId() {
        return id;
    }
}
