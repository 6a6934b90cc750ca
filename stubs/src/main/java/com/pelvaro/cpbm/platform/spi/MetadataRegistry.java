// Stand-in for the portal host's metadata registry contract (plain: the members the connector implements).
package com.pelvaro.cpbm.platform.spi;

import java.util.List;
import java.util.Map;

public interface MetadataRegistry {

    Map<String, String> getResourceTypeValues(String tenantHandle, String userHandle, String name,
            Map<String, String> context, Map<String, String> filters);

    Map<String, String> getFilterValues(String tenantHandle, String userHandle, String name);

    Map<String, String> getDiscriminatorValues(String name);

    List<ResourceComponent> getResourceComponentValues(String resourceType, String name);

    List<ResourceComponent> getResourceComponentValues(String resourceType, String name, String tenantHandle,
            String userHandle, Map<String, String> context, Map<String, String> filters);

    ResourceComponent getResourceComponent(String resourceType, String resourceComponent, String componentValue);
}
