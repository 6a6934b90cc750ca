/*
 * Carries one capacity figure of a zone or pod: its type with used and total amounts.
 */
package com.pelvaro.cloudplatform.model;

public class Capacity {

    private String type;
    private String zoneid;
    private String podid;
    private Long capacityused;
    private Long capacitytotal;
}
