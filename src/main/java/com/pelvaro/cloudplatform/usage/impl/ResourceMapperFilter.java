/*
 * Sets each usage record's resource type and resource handle. The resource type is looked up once
 * per usage type name through the subscription service, using the serviceUuid from the data map,
 * and is kept in an instance map. The handle then comes from vmUuid, volumeUuid or networkUuid,
 * chosen by that resource type.
 */
package com.pelvaro.cloudplatform.usage.impl;

import com.pelvaro.cloudplatform.service.impl.MetadataRegistryImpl;
import com.pelvaro.cloudplatform.usage.UsageCollectionFilter;
import com.pelvaro.cpbm.platform.model.UsageData;
import com.vmops.internal.service.SubscriptionService;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates mapping between usage type and the entity associated
 */
public class ResourceMapperFilter implements UsageCollectionFilter {

    SubscriptionService subscriptionService;

    public void setSubscriptionService(SubscriptionService subscriptionService) {
        this.subscriptionService = subscriptionService;
    }

    Map<String, String> usageTypeResourceTypeMap = new HashMap<String, String>();

    @Override
    public void process(UsageData usageData, Map<String, String> dataMap) {
        String usageTypeName = usageData.getType();
        // Testing containsKey means a lookup that returned null is cached too and never repeated.
        // Because the key is the usage type alone, the serviceUuid on the first record of a type
        // decides the resource type for later records of that type.
        if (!usageTypeResourceTypeMap.containsKey(usageTypeName)) {
            String serviceUuid = dataMap.get("serviceUuid");
            String resourceTypeName = subscriptionService.getResourceType(serviceUuid, usageTypeName);
            usageTypeResourceTypeMap.put(usageTypeName, resourceTypeName);
        }
        String resourceTypeName = usageTypeResourceTypeMap.get(usageTypeName);
        String resourceHandle=null;
        if (resourceTypeName != null
                && resourceTypeName.equals(MetadataRegistryImpl.ResourceType.VirtualMachine.toString())
                && usageData.getAttribute("vmUuid") != null) {
            resourceHandle = usageData.getAttribute("vmUuid").getValue();
        } else if (resourceTypeName != null
                && resourceTypeName.equals(MetadataRegistryImpl.ResourceType.Volume.toString())
                && usageData.getAttribute("volumeUuid") != null) {
            resourceHandle = usageData.getAttribute("volumeUuid").getValue();
        } else if (resourceTypeName != null
                && resourceTypeName.equals(MetadataRegistryImpl.ResourceType.Network.toString())
                && usageData.getAttribute("networkUuid") != null) {
            resourceHandle = usageData.getAttribute("networkUuid").getValue();
        }
        // Both setters run on every record. When no branch matched, for example a VirtualMachine
        // type lacking vmUuid, the handle is set to null while the type is still set.
        usageData.setResourceHandle(resourceHandle);
        usageData.setResourceType(resourceTypeName);
    }

}
