/*
 * Models one network service with its list of providers and its list of capability name and value
 * pairs. Capability and Provider are inner, non-static classes, so each instance needs an
 * enclosing Service and is created as service.new Provider().
 */
package com.pelvaro.cloudplatform.model;

import java.util.List;

/**
 * A network service (Dhcp, Lb, ...) with its providers and capabilities, filled by
 * ServiceCapabilityConverter.
 */
public class Service {

    private String name;
    private String id;
    /**
     * The element type is the inner Service.Capability, which shadows the package-level Capability
     * inside this class.
     */
    private List<Capability> capabilities;
    private List<Provider> providers;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Capability> getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(List<Capability> capabilities) {
        this.capabilities = capabilities;
    }

    public List<Provider> getProviders() {
        return providers;
    }

    public void setProviders(List<Provider> providers) {
        this.providers = providers;
    }

    /**
     * Unrelated to the model Capability that holds the cloud version; this one is only a name and
     * value pair.
     */
    public class Capability {

        private String name;
        private String value;

        public void setName(String name) {
            this.name = name;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    public class Provider {

        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
