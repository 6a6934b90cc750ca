// Stand-in for the portal host's resource component model (plain: the members the connector calls).
package com.pelvaro.cpbm.platform.spi;

import java.util.Map;

/**
 * One choosable value of a resource type (a zone, an offering, a template ...), with an optional parent.
 */
public class ResourceComponent {

    private final String resourceType;
    private final String name;
    private final String value;
    private final Map<String, String> attributes;
    private ResourceComponent parent;

    public ResourceComponent(String resourceType, String name, String value, Map<String, String> attributes) {
        this(resourceType, name, value, attributes, null);
    }

    public ResourceComponent(String resourceType, String name, String value, Map<String, String> attributes,
            ResourceComponent parent) {
        this.resourceType = resourceType;
        this.name = name;
        this.value = value;
        this.attributes = attributes;
        this.parent = parent;
    }

    public String getResourceType() {
        return resourceType;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public ResourceComponent getParent() {
        return parent;
    }

    public void setParent(ResourceComponent parent) {
        this.parent = parent;
    }
}
