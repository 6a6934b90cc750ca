/*
 * Connects the platform to one CloudStack service instance by building its per-instance
 * collaborators from Spring beans. setApplicationContext must run before
 * setServiceInstanceConfiguration. That method creates the client and the management service, then
 * the handlers, collectors, metadata registry and view resolver, which all share that management
 * service and configuration. The getters only hand out those fields, so they return null until a
 * configuration has been set. getStatus and getAPIHandles read the same shared state at call time
 * to probe the instance and to publish its API proxy suffix.
 */
package com.pelvaro.cloudplatform.service.impl;

import com.pelvaro.cloudplatform.client.CloudManagementService;
import com.pelvaro.cloudplatform.client.CloudService;
import com.pelvaro.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;
import com.pelvaro.cpbm.platform.admin.service.utils.ServiceInstanceProperty;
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
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * <code>CloudPlatformCloudService</code> class helps in creating objects for different CloudStack specific services.
 * 
 */
public class CloudPlatformCloudService implements CloudConnector, ApplicationContextAware {

    private static Logger                  logger                     = Logger
                                                                              .getLogger(CloudPlatformCloudService.class);
    /**
     * Each handler, collector and resolver field is filled only inside
     * setServiceInstanceConfiguration, so the connector holds the objects for the configuration
     * last passed to it.
     */
    private AccountLifecycleHandler        accountLifecycleHandler;
    private UserLifecycleHandler           userLifecycleHandler;
    private ServiceInstanceConfiguration   serviceInstanceConfiguration;
    private SubscriptionLifecycleHandler   subscriptionLifecycleHandler;
    private CloudManagementService         cloudManagementService;
    private CloudService                   cloudService;
    private ApplicationContext             applicationContext;
    private UsageCollector                 usageCollector;
    private EventCollector                 eventCollector;
    private ViewResolver                   viewResolver;
    private MetadataRegistry               metadataRegistry;
    private CloudPlatformAPIHandler        apiHandler;
    private SsoHandler                     ssoHandler;
    /**
     * Both data sources are looked up only when the CloudStack version is Acton or above; on older
     * versions they stay null, as does usageCollector.
     */
    private DataSource                     csDataSource;
    private DataSource                     cuDataSource;

    
    public AccountLifecycleHandler getAccountLifeCycleHandler() {
        return accountLifecycleHandler;
    }

    public UserLifecycleHandler getUserLifeCycleHandler() {
        return userLifecycleHandler;
    }

    public EventCollector getEventCollector() {
        return eventCollector;
    }

    public MetadataRegistry getMetadataRegistry() {
        return metadataRegistry;
    }

    public SubscriptionLifecycleHandler getSubscriptionLifecycleHandler() {
        return subscriptionLifecycleHandler;
    }
    /**
     * Returns null when the connected CloudStack is older than Acton, because the collector is
     * then never created.
     */
    public UsageCollector getUsageCollector() {
        return usageCollector;
    }

    public CloudManagementService getCloudManagementService() {
        return cloudManagementService;
    }

    /**
     * Creates objects of different CloudStack specific services.
     */
    @Override
    public void setServiceInstanceConfiguration(ServiceInstanceConfiguration serviceInstanceConfiguration) {

        // Needs applicationContext to be set already, otherwise the first getBean call throws a
        // NullPointerException. Beans requested with an argument array receive those values as
        // constructor or factory arguments, so the order in each array must match the bean
        // definition.
        this.serviceInstanceConfiguration = serviceInstanceConfiguration;

        // Built first because the management service takes this client as its second argument.
        cloudService =
                (CloudService)applicationContext.getBean("cloudService",
                                                         new Object[] {serviceInstanceConfiguration});

        cloudManagementService =
                (CloudManagementService)applicationContext.getBean("cloudManagementService",
                                                                   new Object[] {
                                                                           serviceInstanceConfiguration,
                                                                           cloudService });
        // Runs before any handler is created and before listCapabilities is called below, so every
        // handler receives a management service that is already initialised.
        cloudManagementService.initializeCloudService();
        accountLifecycleHandler =
                (AccountLifecycleHandler)applicationContext.getBean("accountLifecycleHandler",
                                                                    new Object[] {
                                                                                                       cloudManagementService });

        ssoHandler =
                (SsoHandler)applicationContext.getBean("ssoHandler",
                                                                   new Object[] {
                                                                           cloudManagementService, serviceInstanceConfiguration });
        
        userLifecycleHandler =
                (UserLifecycleHandler)applicationContext.getBean("userLifecycleHandler",
                                                                 new Object[] {
                                                                                                    cloudManagementService, serviceInstanceConfiguration });

        subscriptionLifecycleHandler =
                (SubscriptionLifecycleHandler)applicationContext
                        .getBean("subscriptionLifecycleHandler", new Object[] {
                                                                                             cloudManagementService,
                                                                                             serviceInstanceConfiguration});
        
        // Fetched without arguments and then configured through initialize, which has to happen
        // before the metadata registry below receives the handler.
        apiHandler =(CloudPlatformAPIHandler) applicationContext.getBean("apiHandler");
        apiHandler.initialize(this.serviceInstanceConfiguration, cloudManagementService, cloudService);
        	
        metadataRegistry =
                (MetadataRegistry)applicationContext
                        .getBean("metadataRegistry", new Object[] {cloudManagementService, cloudService, apiHandler,
                                                this.serviceInstanceConfiguration});
    
        // The usage collector is only set up for CloudStack Acton and above.
        if(cloudManagementService.isCloudStackActonOrAbove(cloudManagementService.listCapabilities().getCloudstackversion())){
            // This collector and the event collector are cast to their implementation classes to
            // call initialize, so the bean definitions must produce UsageCollectorImpl and
            // EventCollectorImpl.
            usageCollector = (UsageCollector)applicationContext.getBean("usageCollector");
            csDataSource = (ComboPooledDataSource)applicationContext.getBean("csDataSource");
            cuDataSource = (ComboPooledDataSource)applicationContext.getBean("cuDataSource");
            ((UsageCollectorImpl)usageCollector).initialize(serviceInstanceConfiguration, csDataSource, cuDataSource);
        }
        // Created on every version, unlike the usage collector; initialize gives it the management
        // service and the instance UUID it uses to strip suffixes from event usernames.
        eventCollector =
                (EventCollector)applicationContext
                .getBean("eventCollector");
        
        ((EventCollectorImpl)eventCollector).initialize(cloudManagementService, 
                                                        serviceInstanceConfiguration);
        
        // The bean name differs from the field name; the bean receives the configuration first and
        // the management service second.
        viewResolver = 
                (ViewResolver) applicationContext.getBean("cloudStackViewResolver", 
                                                          new Object[] {serviceInstanceConfiguration,cloudManagementService});
    }

    /**
     * Gives the service instance configuration.
     * 
     * @return <code>ServiceInstanceConfiguration</code>
     */
    public ServiceInstanceConfiguration getServiceInstanceConfiguration() {
        return serviceInstanceConfiguration;
    }

    /**
     * Sets the application context instance.
     * 
     * @see org.springframework.context.ApplicationContextAware#setApplicationContext(org.springframework.context.ApplicationContext)
     * @param applicationContext the application context used to look up the service beans
     * @throws BeansException
     */
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * Returns a view resolver.
     * 
     * @return <code>ViewResolver</code>
     */
    public ViewResolver getViewResolver() {
        return viewResolver;
    }

    
    /**
     * Reports the instance as alive only when listCapabilities returns a non-null result without
     * throwing. Any exception is logged with the instance UUID and turned into false rather than
     * rethrown.
     */
    public boolean getStatus() {
        
        boolean isAlive = false;
        
        try {
            if( cloudManagementService.listCapabilities() != null) {
                isAlive =  true;
            }
        } catch (Exception ex) {
            logger.error("getStatus for Service Instance ("
                    + this.serviceInstanceConfiguration.getInstanceUUID() + ") returned: " + ex.getMessage());
            isAlive = false;
        }
        return isAlive;
    }

    
    /**
     * Publishes exactly one entry, mapping the API group name to the instance property
     * apiProxySuffix. That property must exist, because a missing key makes the lookup return null
     * and the getValue call then throws. For example, a suffix value of cs1 gives a map of
     * APIGROUPNAME to cs1.
     */
    public Map<String, String> getAPIHandles() {
        
        Map<String, ServiceInstanceProperty> instanceProperties = serviceInstanceConfiguration.getInstanceProperties();
        Map<String, String> apiHandles = new HashMap<String, String>();
        String apiProxySuffix = instanceProperties.get("apiProxySuffix").getValue().toString();
        apiHandles.put(CloudPlatformAPIHandler.APIGROUPNAME, apiProxySuffix);        
        return apiHandles;
    }



    /**
     * Returns the same handler for any group name, which matches getAPIHandles publishing a single
     * group.
     */
    public APIHandler getAPIHandler(String apiGroupName) {
                
        return apiHandler;
    }

    /**
     * Both UUID getters read from the configuration, so they require
     * setServiceInstanceConfiguration to have run first.
     */
    public String getServiceUUID() {
        return serviceInstanceConfiguration.getServiceUUID();
    }

    public String getServiceInstanceUUID() {
        return serviceInstanceConfiguration.getInstanceUUID();
    }

    public SsoHandler getSSOHandler() {
        return ssoHandler;
    }
}
