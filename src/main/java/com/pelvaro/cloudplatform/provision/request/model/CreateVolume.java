/*
 * Carries the inputs for creating a volume: name, disk offering id, zone id and size. The tests'
 * volume request gives name, diskOfferingUuid and zoneUuid, keys that match these properties, and
 * leaves size null. size is an Integer so it can stay unset.
 */
package com.pelvaro.cloudplatform.provision.request.model;

public class CreateVolume {

    private String name;
    private String diskOfferingUuid;
    private String zoneUuid;
    private Integer size;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDiskOfferingUuid() {
        return diskOfferingUuid;
    }

    public void setDiskOfferingUuid(String diskOfferingUuid) {
        this.diskOfferingUuid = diskOfferingUuid;
    }

    public String getZoneUuid() {
        return zoneUuid;
    }

    public void setZoneUuid(String zoneUuid) {
        this.zoneUuid = zoneUuid;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }
}
