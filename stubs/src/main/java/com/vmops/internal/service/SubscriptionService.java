// Stand-in for the portal host's subscription service (plain: the members the connector calls).
package com.vmops.internal.service;

public interface SubscriptionService {

    /**
     * The resource type whose usage is reported under this usage type for the service; null when none.
     */
    String getResourceType(String serviceUuid, String usageTypeName);
}
