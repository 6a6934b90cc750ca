// Stand-in for the sibling connector's factory, published as "cloudStackConnector" (plain: the members the adapter calls).
package com.pelvaro.cloudstack.service.impl;

import com.pelvaro.cloudstack.client.CloudManagementService;
import com.pelvaro.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;
import com.pelvaro.cpbm.platform.admin.service.utils.ServiceInstanceProperty;
import com.pelvaro.cpbm.platform.spi.CloudConnectorFactory;
import com.vmops.model.User;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Builds the sibling connector for a service instance. Its management service makes console login
 * URLs from the instance's publicProtocol, publicHost and publicPort settings.
 */
public class CloudStackCloudServiceFactory implements CloudConnectorFactory<CloudStackCloudService> {

    public CloudStackCloudService initialize(ServiceInstanceConfiguration serviceInstanceConfiguration) {
        Map<String, ServiceInstanceProperty> settings = serviceInstanceConfiguration.getInstanceProperties();
        final String base = value(settings, "publicProtocol") + "://" + value(settings, "publicHost") + ":"
                + value(settings, "publicPort") + "/client/";
        CloudManagementService cloudManagementService = new CloudManagementService() {
            public String getLoginUrl(User user) {
                try {
                    return base + "?username=" + URLEncoder.encode(user.getUsername(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        return new CloudStackCloudService(cloudManagementService);
    }

    public ConnectorType getConnectorType() {
        return ConnectorType.CLOUD;
    }

    private static String value(Map<String, ServiceInstanceProperty> settings, String name) {
        ServiceInstanceProperty property = settings.get(name);
        if (property == null) {
            throw new IllegalArgumentException("missing service instance setting " + name);
        }
        return property.getValue();
    }
}
