// Stand-in for the portal host's usage attribute (plain: the members the connector calls).
package com.pelvaro.cpbm.platform.model;

/**
 * A named value on a usage record; filters may change the value in place.
 */
public class UsageAttribute {

    private final String name;
    private String value;

    public UsageAttribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
