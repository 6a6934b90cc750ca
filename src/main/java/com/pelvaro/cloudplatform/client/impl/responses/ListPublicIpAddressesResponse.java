/*
 * Wraps an IpAddress list; getPublicipaddresses returns the held List itself, so callers share one
 * instance.
 */
package com.pelvaro.cloudplatform.client.impl.responses;

import com.pelvaro.cloudplatform.model.IpAddress;

import java.util.List;

public class ListPublicIpAddressesResponse extends CloudStackResponse {
	private List<IpAddress> publicipaddresses;

	public List<IpAddress> getPublicipaddresses() {
		return publicipaddresses;
	}
    
}
