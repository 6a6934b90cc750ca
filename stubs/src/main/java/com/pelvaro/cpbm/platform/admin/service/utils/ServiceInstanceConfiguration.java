// Stand-in for the portal host's service instance configuration (plain: the members the connector calls).
package com.pelvaro.cpbm.platform.admin.service.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings of one service instance the host hands to a connector.
 */
public class ServiceInstanceConfiguration {

    private final String instanceUUID;
    private final String serviceUUID;
    private final Map<String, ServiceInstanceProperty> instanceProperties = new HashMap<String, ServiceInstanceProperty>();

    /**
     * Takes the settings as plain name/value pairs.
     */
    public ServiceInstanceConfiguration(String instanceUUID, String serviceUUID, Map<String, String> settings) {
        this.instanceUUID = instanceUUID;
        this.serviceUUID = serviceUUID;
        for (Map.Entry<String, String> setting : settings.entrySet()) {
            instanceProperties.put(setting.getKey(), new ServiceInstanceProperty(setting.getValue()));
        }
    }

    public String getInstanceUUID() {
        return instanceUUID;
    }

    public String getServiceUUID() {
        return serviceUUID;
    }

    public Map<String, ServiceInstanceProperty> getInstanceProperties() {
        return instanceProperties;
    }
}
