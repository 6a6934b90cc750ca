// Stand-in for the portal host's OSGi bootstrap service lookup (plain: the members the connector calls).
package com.pelvaro.cpbm.platform.bootstrap.service;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;

/**
 * Keeps the services other bundles publish, by interface name and Spring bean name, and finds them
 * with the bean name filter the connector passes.
 */
public class BootstrapActivator {

    private static final String BEAN_NAME = "org.springframework.osgi.bean.name";

    private static final Map<String, Map<String, Object>> services = new HashMap<String, Map<String, Object>>();

    /**
     * Publishes a service under an interface name and a bean name (the host does this).
     */
    public static synchronized void registerService(String className, String beanName, Object service) {
        Map<String, Object> byBeanName = services.get(className);
        if (byBeanName == null) {
            byBeanName = new HashMap<String, Object>();
            services.put(className, byBeanName);
        }
        byBeanName.put(beanName, service);
    }

    /**
     * Finds the service published under className whose bean name matches a filter of the form
     * "(org.springframework.osgi.bean.name=NAME)"; null when none does.
     */
    public static synchronized ServiceReference<?> findAdapterBundleForService(String className, String filter) {
        String prefix = "(" + BEAN_NAME + "=";
        Map<String, Object> byBeanName = services.get(className);
        if (byBeanName == null || filter == null || !filter.startsWith(prefix) || !filter.endsWith(")")) {
            return null;
        }
        String beanName = filter.substring(prefix.length(), filter.length() - 1).trim();
        Object service = byBeanName.get(beanName);
        return service == null ? null : new Reference(beanName, service);
    }

    public static Object getServiceObject(ServiceReference<?> reference) {
        return reference instanceof Reference ? ((Reference) reference).service : null;
    }

    private static class Reference implements ServiceReference<Object> {

        private final String beanName;
        private final Object service;

        Reference(String beanName, Object service) {
            this.beanName = beanName;
            this.service = service;
        }

        public Object getProperty(String key) {
            return BEAN_NAME.equals(key) ? beanName : null;
        }

        public String[] getPropertyKeys() {
            return new String[] {BEAN_NAME};
        }

        public Bundle getBundle() {
            return null;
        }

        public Bundle[] getUsingBundles() {
            return null;
        }

        public boolean isAssignableTo(Bundle bundle, String className) {
            return true;
        }

        public int compareTo(Object other) {
            return 0;
        }
    }
}
