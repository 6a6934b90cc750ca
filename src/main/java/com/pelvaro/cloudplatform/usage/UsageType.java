/*
 * Declaration order matters: the collector maps a stored usage_type number to the constant at that
 * position.
 */
package com.pelvaro.cloudplatform.usage;

public enum UsageType {
    UNUSED, RUNNING_VM, ALLOCATED_VM, IP_ADDRESS, NETWORK_BYTES_SENT, NETWORK_BYTES_RECEIVED, VOLUME, TEMPLATE, ISO, SNAPSHOT, SECURITY_GROUP, LOAD_BALANCER_POLICY, PORT_FORWARDING_RULE, NETWORK_OFFERING, VPN_USERS, ROOT_VOLUME;

    public String getName() {
        return this.name();
    }
}
