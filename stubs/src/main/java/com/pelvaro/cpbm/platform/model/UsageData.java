// Stand-in for the portal host's usage record (plain: the members the connector calls).
package com.pelvaro.cpbm.platform.model;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One usage record the host rates: period, amount, type, owner and named attributes.
 */
public class UsageData {

    private Date startDate;
    private Date endDate;
    private String referenceId;
    private String serviceInstanceUuid;
    private double rawNumber;
    private String type;
    private Long tenantId;
    private Long userId;
    private String resourceHandle;
    private String resourceType;
    private final Map<String, UsageAttribute> attributes = new LinkedHashMap<String, UsageAttribute>();

    /**
     * Returns the attribute of that name, or null; a name added again replaces the earlier one.
     */
    public UsageAttribute getAttribute(String name) {
        return attributes.get(name);
    }

    public void addAttribute(String name, String value) {
        attributes.put(name, new UsageAttribute(name, value));
    }

    public Map<String, UsageAttribute> getAttributes() {
        return attributes;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public String getServiceInstanceUuid() {
        return serviceInstanceUuid;
    }

    public void setServiceInstanceUuid(String serviceInstanceUuid) {
        this.serviceInstanceUuid = serviceInstanceUuid;
    }

    public double getRawNumber() {
        return rawNumber;
    }

    public void setRawNumber(double rawNumber) {
        this.rawNumber = rawNumber;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getResourceHandle() {
        return resourceHandle;
    }

    public void setResourceHandle(String resourceHandle) {
        this.resourceHandle = resourceHandle;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("UsageData[" + referenceId + ", " + type + ", " + rawNumber + ", "
                + startDate + " - " + endDate + ", tenant=" + tenantId + ", user=" + userId + ", " + resourceType
                + ":" + resourceHandle + ", {");
        for (UsageAttribute attribute : attributes.values()) {
            sb.append(attribute.getName()).append('=').append(attribute.getValue()).append(' ');
        }
        return sb.append("}]").toString();
    }
}
