/*
 * Wraps a Network list; getNetworks returns the held List directly, or null if unset.
 */
package com.pelvaro.cloudplatform.client.impl.responses;

import com.pelvaro.cloudplatform.model.Network;

import java.util.List;

public class ListNetworksResponse extends CloudStackResponse{
	
	private List<Network> networks;

	public List<Network> getNetworks() {
		return networks;
	}
    
}
