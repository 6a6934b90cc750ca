/*
 * Holds one configuration setting as name, value and category strings.
 */
package com.pelvaro.cloudplatform.model;

public class Configuration {

    private String name;
    private String value;
    private String category;
}
