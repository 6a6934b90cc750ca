/*
 * Holds one Network; getNetwork returns the stored reference, or null if unset.
 */
package com.pelvaro.cloudplatform.client.impl.responses;

import com.pelvaro.cloudplatform.model.Network;

public class CreateNetworkResponse extends
		CloudStackResponse {

	private Network network;
	
	public Network getNetwork() {
		return network;
	}
}
