/*
 * Builds a cloud connector by handing the work to another connector factory found as an OSGi
 * service, then attaches a portal view resolver taken from the Spring context. initialize looks up
 * the factory registered under the bean name "cloudStackConnector" and lets it build the
 * connector. It casts that connector to CloudStackCloudService to get its management service, then
 * obtains the "cloudPlatformViewResolver" bean with the configuration and that service as creation
 * arguments. setApplicationContext must run before initialize, because initialize reads the stored
 * context.
 */
package com.pelvaro.cloudplatform.service.impl;

import com.pelvaro.cloudstack.client.CloudManagementService;
import com.pelvaro.cloudstack.service.impl.CloudStackCloudService;
import com.pelvaro.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;
import com.pelvaro.cpbm.platform.bootstrap.service.BootstrapActivator;
import com.pelvaro.cpbm.platform.spi.CloudConnector;
import com.pelvaro.cpbm.platform.spi.CloudConnectorFactory;
import com.pelvaro.cpbm.platform.spi.ViewResolver;

import org.osgi.framework.ServiceReference;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class CloudPlatformCloudServiceAdapter implements
        CloudConnectorFactory<CloudConnector>,
        ApplicationContextAware {

    private ApplicationContext applicationContext;
    @Override
    public CloudConnector initialize(
            ServiceInstanceConfiguration serviceInstanceConfiguration) {
        String reference = "cloudStackConnector";
        // Only a service registered under this Spring OSGi bean name matches, so a differently
        // named factory is never picked up.
        Object serviceObject = getAdapterFromOsgiBundleContext(CloudConnectorFactory.class.getName(), reference);
        CloudConnectorFactory<?> adapter = (CloudConnectorFactory<?>) serviceObject;
        if ( adapter != null ) {
            CloudConnector csservice = (CloudConnector) adapter.initialize(serviceInstanceConfiguration);
            // The cast holds only if the delegate factory returns a CloudStackCloudService; any
            // other connector type throws ClassCastException here.
            CloudManagementService cloudManagementService = ((CloudStackCloudService)csservice).getCloudManagementService();
            // Spring uses the extra getBean arguments when it creates the bean, so each call can
            // give a resolver bound to this instance's configuration and management service.
            ViewResolver viewResolver = (ViewResolver) applicationContext.
                    getBean("cloudPlatformViewResolver",serviceInstanceConfiguration,cloudManagementService);
            ((CloudStackCloudService)csservice).setViewResolver(viewResolver);
            return csservice;
        } else {
            // With no matching OSGi service, the result is null and callers must handle it.
            return null;
        }
    }
    @Override
    public ConnectorType getConnectorType() {
        return ConnectorType.CLOUD;
    }

    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }
    
    private Object getAdapterFromOsgiBundleContext(String className,
            String bundleReference) {
        // For the reference "cloudStackConnector", the filter becomes
        // "(org.springframework.osgi.bean.name=cloudStackConnector)".
        ServiceReference<?> servRef = (ServiceReference<?>) BootstrapActivator
                .findAdapterBundleForService(className,
                        "(org.springframework.osgi.bean.name="
                                + bundleReference + ")");
        if (servRef != null)
            return BootstrapActivator.getServiceObject(servRef);
        return null;
    }
}
