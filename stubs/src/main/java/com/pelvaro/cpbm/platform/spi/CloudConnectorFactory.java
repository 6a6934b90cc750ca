// Stand-in for the portal host's connector factory contract (plain: the members the connector calls).
package com.pelvaro.cpbm.platform.spi;

import com.pelvaro.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;

public interface CloudConnectorFactory<T> {

    enum ConnectorType {
        CLOUD
    }

    T initialize(ServiceInstanceConfiguration serviceInstanceConfiguration);

    ConnectorType getConnectorType();
}
