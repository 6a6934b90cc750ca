/*
 * Describes a storage pool; its type and its tags string are returned exactly as received.
 */
package com.pelvaro.cloudplatform.model;

public class StoragePool {

    private String id;
    private String name;
    private String type;
    private String tags;

    public String getType() {
        return type;
    }

    public String getTags() {
        return tags;
    }
}
