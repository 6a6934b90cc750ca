// Stand-in for the sibling connector's connector object (plain: the members the adapter and the host call).
package com.pelvaro.cloudstack.service.impl;

import com.pelvaro.cloudstack.client.CloudManagementService;
import com.pelvaro.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;
import com.pelvaro.cpbm.platform.spi.APIHandler;
import com.pelvaro.cpbm.platform.spi.AccountLifecycleHandler;
import com.pelvaro.cpbm.platform.spi.CloudConnector;
import com.pelvaro.cpbm.platform.spi.EventCollector;
import com.pelvaro.cpbm.platform.spi.MetadataRegistry;
import com.pelvaro.cpbm.platform.spi.SsoHandler;
import com.pelvaro.cpbm.platform.spi.SubscriptionLifecycleHandler;
import com.pelvaro.cpbm.platform.spi.UsageCollector;
import com.pelvaro.cpbm.platform.spi.UserLifecycleHandler;
import com.pelvaro.cpbm.platform.spi.ViewResolver;

import java.util.HashMap;
import java.util.Map;

/**
 * The sibling connector bound to one service instance. It only holds its management service and a
 * view resolver (which another connector may replace); it has no handlers of its own.
 */
public class CloudStackCloudService implements CloudConnector {

    private final CloudManagementService cloudManagementService;
    private ViewResolver viewResolver;

    public CloudStackCloudService(CloudManagementService cloudManagementService) {
        this.cloudManagementService = cloudManagementService;
    }

    public CloudManagementService getCloudManagementService() {
        return cloudManagementService;
    }

    public void setServiceInstanceConfiguration(ServiceInstanceConfiguration serviceInstanceConfiguration) {
    }

    public ViewResolver getViewResolver() {
        return viewResolver;
    }

    public void setViewResolver(ViewResolver viewResolver) {
        this.viewResolver = viewResolver;
    }

    public boolean getStatus() {
        return cloudManagementService != null;
    }

    public Map<String, String> getAPIHandles() {
        return new HashMap<String, String>();
    }

    public APIHandler getAPIHandler(String apiGroupName) {
        return null;
    }

    public AccountLifecycleHandler getAccountLifeCycleHandler() {
        return null;
    }

    public UserLifecycleHandler getUserLifeCycleHandler() {
        return null;
    }

    public SubscriptionLifecycleHandler getSubscriptionLifecycleHandler() {
        return null;
    }

    public EventCollector getEventCollector() {
        return null;
    }

    public UsageCollector getUsageCollector() {
        return null;
    }

    public MetadataRegistry getMetadataRegistry() {
        return null;
    }

    public SsoHandler getSSOHandler() {
        return null;
    }
}
