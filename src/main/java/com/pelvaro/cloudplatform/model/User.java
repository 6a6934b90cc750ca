/*
 * Holds a cloud user's identity, owning account and domain, personal details, state, time zone and
 * API key pair. Getters exist only for id, username, account and the two keys. getApiKey and
 * getSecretKey read the lower-case fields apikey and secretkey.
 */
package com.pelvaro.cloudplatform.model;

/**
 * A cloud user (listUsers / createUser).
 */
public class User {

    private String id;
    private String username;
    private String account;
    private String accountid;
    private String domainid;
    private String firstname;
    private String lastname;
    private String email;
    private String state;
    private String apikey;
    private String secretkey;
    private String timezone;

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getAccount() {
        return account;
    }

    public String getApiKey() {
        return apikey;
    }

    public String getSecretKey() {
        return secretkey;
    }
}
