// Stand-in for the portal host's channel handle model (plain: the members the connector calls).
package com.vmops.model;

/**
 * Links a channel to the object (a cloud domain) a service instance made for it.
 */
public class ChannelHandle {

    private Channel channel;
    private String handle;
    private String serviceInstanceId;

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public String getHandle() {
        return handle;
    }

    public void setHandle(String handle) {
        this.handle = handle;
    }

    public String getServiceInstanceId() {
        return serviceInstanceId;
    }

    public void setServiceInstanceId(String serviceInstanceId) {
        this.serviceInstanceId = serviceInstanceId;
    }
}
