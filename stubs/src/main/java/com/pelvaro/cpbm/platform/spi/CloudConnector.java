// Stand-in for the portal host's cloud connector contract (plain: the members the host calls).
package com.pelvaro.cpbm.platform.spi;

import com.pelvaro.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;

import java.util.Map;

/**
 * A connector bound to one service instance; the host reads its handlers through these getters.
 */
public interface CloudConnector extends Connector {

    void setServiceInstanceConfiguration(ServiceInstanceConfiguration serviceInstanceConfiguration);

    boolean getStatus();

    Map<String, String> getAPIHandles();

    APIHandler getAPIHandler(String apiGroupName);

    AccountLifecycleHandler getAccountLifeCycleHandler();

    UserLifecycleHandler getUserLifeCycleHandler();

    SubscriptionLifecycleHandler getSubscriptionLifecycleHandler();

    EventCollector getEventCollector();

    UsageCollector getUsageCollector();

    MetadataRegistry getMetadataRegistry();

    ViewResolver getViewResolver();

    SsoHandler getSSOHandler();
}
