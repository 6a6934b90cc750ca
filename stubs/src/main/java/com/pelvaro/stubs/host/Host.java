// Stand-in for the portal host's side of a connector: it starts the stand-in cloud server, builds the host
// context from its in-memory services, loads the connector's context as a child, joins one service instance
// to the connector, publishes the sibling connector's factory and runs work for a logged-in user.
package com.pelvaro.stubs.host;

import com.pelvaro.cloudstack.service.impl.CloudStackCloudServiceFactory;
import com.pelvaro.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;
import com.pelvaro.cpbm.platform.bootstrap.service.BootstrapActivator;
import com.pelvaro.cpbm.platform.spi.CloudConnector;
import com.pelvaro.cpbm.platform.spi.CloudConnectorFactory;
import com.pelvaro.stubs.cloud.CloudServerStub;
import com.vmops.model.ResourceType;
import com.vmops.model.Subscription;
import com.vmops.model.User;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.springframework.context.ApplicationContextAware;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class Host {

    public static final String INSTANCE_UUID = "instance-1";
    public static final String SERVICE_UUID = "service-1";
    private static final String[] SERVICE_NAMES = {"tenantService", "userService", "channelService",
            "serviceInstanceConfigurerService", "apiRegistryService", "privilegeService", "customFieldService",
            "subscriptionService", "actorService"};
    private static final String CONTROLS = "controls.";

    static {
        // c3p0 logs through log4j like the rest
        System.setProperty("com.mchange.v2.log.MLog", "log4j");
    }

    private final Map<String, String> settings = new LinkedHashMap<String, String>();
    private final Map<String, Map<String, String>> controls = new HashMap<String, Map<String, String>>();
    private CloudServerStub server;
    private GenericApplicationContext hostContext;
    private ClassPathXmlApplicationContext connectorContext;
    private HostServices services;
    private ServiceInstanceConfiguration configuration;
    private CloudConnector connector;
    private long lastSubscriptionId;

    /**
     * Reads host/settings.properties: the instance settings, and the controls per account type
     * (controls.TYPE.NAME). The given values replace the settings read (publicPort=0 picks a free port).
     */
    public Host(Map<String, String> overrides) throws IOException {
        Properties properties = new Properties();
        InputStream in = Host.class.getResourceAsStream("/host/settings.properties");
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        for (String name : properties.stringPropertyNames()) {
            String value = properties.getProperty(name).trim();
            if (name.startsWith(CONTROLS)) {
                String type = name.substring(CONTROLS.length(), name.indexOf('.', CONTROLS.length()));
                if (!controls.containsKey(type)) {
                    controls.put(type, new HashMap<String, String>());
                }
                controls.get(type).put(name.substring(CONTROLS.length() + type.length() + 1), value);
            } else {
                settings.put(name, value);
            }
        }
        settings.putAll(overrides);
    }

    public void start() throws IOException {
        server = new CloudServerStub(Integer.parseInt(settings.get("publicPort")), settings.get("apiKey"),
                settings.get("secretKey"), settings.get("ssoKey"));
        server.start();
        settings.put("publicPort", String.valueOf(server.getPort()));

        services = new HostServices(controls);
        hostContext = new GenericApplicationContext();
        hostContext.getBeanFactory().registerSingleton(SERVICE_NAMES[0], services);
        for (int i = 1; i < SERVICE_NAMES.length; i++) {
            hostContext.registerAlias(SERVICE_NAMES[0], SERVICE_NAMES[i]);
        }
        hostContext.refresh();
        connectorContext = new ClassPathXmlApplicationContext(new String[] {"classpath*:META-INF/spring/*.xml"},
                hostContext);

        // the sibling connector bundle publishes its factory
        BootstrapActivator.registerService(CloudConnectorFactory.class.getName(), "cloudStackConnector",
                new CloudStackCloudServiceFactory());

        configuration = new ServiceInstanceConfiguration(INSTANCE_UUID, SERVICE_UUID, settings);
        connector = (CloudConnector) connectorContext.getBean("cloudPlatformCloudService");
        ((ApplicationContextAware) connector).setApplicationContext(connectorContext);
        connector.setServiceInstanceConfiguration(configuration);
        services.registerAPIHandles(INSTANCE_UUID, connector.getAPIHandles());
    }

    public void stop() {
        if (connectorContext != null) {
            connectorContext.close();
            hostContext.close();
        }
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Runs the work with the user logged in (the Spring Security context holds the user and its roles).
     */
    public <T> T as(User user, Callable<T> work) throws Exception {
        Authentication previous = SecurityContextHolder.getContext().getAuthentication();
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities()));
        try {
            return work.call();
        } finally {
            SecurityContextHolder.getContext().setAuthentication(previous);
        }
    }

    /** Subscribes the user to a resource of the type, configured by the JSON, and provisions it. */
    public Subscription subscribe(User user, String resourceType, String json) {
        Subscription subscription = new Subscription();
        subscription.setId(++lastSubscriptionId);
        subscription.setResourceType(new ResourceType(resourceType));
        subscription.setUser(user);
        subscription.setTenant(user.getTenant());
        subscription.setConfigurationData(json);
        connector.getSubscriptionLifecycleHandler().provision(subscription);
        return subscription;
    }

    /** A request to the host's API proxy at /portal/client/apis/HANDLE[/console], without parameters yet. */
    public MockHttpServletRequest apiRequest(String handle, boolean console) {
        String path = "/apis/" + handle + (console ? "/console" : "");
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/portal/client" + path);
        request.setContextPath("/portal");
        request.setServletPath("/client");
        request.setPathInfo(path);
        return request;
    }

    public CloudConnector getConnector() {
        return connector;
    }

    public ClassPathXmlApplicationContext getConnectorContext() {
        return connectorContext;
    }

    public HostServices getServices() {
        return services;
    }

    public ServiceInstanceConfiguration getConfiguration() {
        return configuration;
    }
}
