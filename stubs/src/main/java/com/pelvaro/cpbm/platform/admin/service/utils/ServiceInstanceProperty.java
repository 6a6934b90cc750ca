// Stand-in for the portal host's service instance setting (plain: the members the connector calls).
package com.pelvaro.cpbm.platform.admin.service.utils;

public class ServiceInstanceProperty {

    private final String value;

    public ServiceInstanceProperty(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
