/*
 * Holds an API key and secret key pair, read through camel-case getters over lower-case fields.
 */
package com.pelvaro.cloudplatform.model;

/**
 * The keys registerUserKeys issues.
 */
public class UserKeys {

    private String apikey;
    private String secretkey;

    public String getApiKey() {
        return apikey;
    }

    public String getSecretKey() {
        return secretkey;
    }
}
