// Stand-in for the portal host's channel service (plain: the members the connector calls).
package com.vmops.service;

import com.vmops.model.Channel;
import com.vmops.model.ChannelHandle;

public interface ChannelService {

    ChannelHandle getChannelHandleByServiceInstanceUuid(String channelUuid, String serviceInstanceUuid);

    void addChannelHandle(Channel channel, ChannelHandle channelHandle);
}
