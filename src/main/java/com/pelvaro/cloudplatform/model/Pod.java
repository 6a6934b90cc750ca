/*
 * Identifies a pod by id and name together with the zone that contains it.
 */
package com.pelvaro.cloudplatform.model;

public class Pod {

    private String id;
    private String name;
    private String zoneid;
}
