// Stand-in for the portal host's tenant lifecycle contract (plain: the members the connector implements).
package com.pelvaro.cpbm.platform.spi;

import com.vmops.model.Tenant;

import java.util.Map;

public interface AccountLifecycleHandler {

    void register(Tenant tenant, Map<String, String> accountConfig);

    void restrict(Tenant tenant);

    void suspend(Tenant tenant);

    void reactivate(Tenant tenant);

    void terminate(Tenant tenant);

    void update(Tenant tenant);

    void setControls(Tenant tenant, Map<String, String> controls);

    Map<String, String> getControls(Tenant tenant);
}
