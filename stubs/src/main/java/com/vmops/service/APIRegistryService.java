// Stand-in for the portal host's API handle registry (plain: the members the connector calls).
package com.vmops.service;

import com.vmops.model.APIHandle;

public interface APIRegistryService {

    APIHandle getAPIHandleByName(String name, String serviceInstanceUuid);
}
