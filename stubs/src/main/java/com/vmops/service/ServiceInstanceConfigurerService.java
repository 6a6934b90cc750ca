// Stand-in for the portal host's per-account-type instance settings service (plain: the members the connector calls).
package com.vmops.service;

import java.util.Map;

public interface ServiceInstanceConfigurerService {

    /**
     * The controls a service instance applies to tenants of the given account type.
     */
    Map<String, String> getConfiguration(String accountType, String serviceInstanceUuid);
}
