/*
 * Holds the name of one hypervisor type.
 */
package com.pelvaro.cloudplatform.model;

public class Hypervisor {

    private String name;

    public String getName() {
        return name;
    }
}
