/*
 * Holds one cloud event as strings: type, level, description, state, acting user, account, domain
 * and creation time. Nothing is parsed, so mapping the level to a severity or reading the time is
 * the caller's task.
 */
package com.pelvaro.cloudplatform.model;

/**
 * A cloud event; created is the reply's text, e.g. 2026-12-17T10:00:00+0000.
 */
public class Event {

    private String id;
    private String type;
    private String level;
    private String description;
    private String state;
    private String username;
    private String account;
    private String domainid;
    private String created;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    /**
     * Returned as the reply's raw level text.
     */
    public String getLevel() {
        return level;
    }

    public String getDescription() {
        return description;
    }

    public String getState() {
        return state;
    }

    public String getUsername() {
        return username;
    }

    public String getAccount() {
        return account;
    }

    public String getCreated() {
        return created;
    }
}
