// Stand-in for the portal host's tenant service (plain: the members the connector calls).
package com.vmops.service;

import com.vmops.model.Tenant;
import com.vmops.model.TenantHandle;

public interface TenantService {

    /**
     * The tenant whose param (or uuid) this is.
     */
    Tenant get(String param);

    TenantHandle getTenantHandle(String tenantUuid, String serviceInstanceUuid);

    void update(Tenant tenant);
}
