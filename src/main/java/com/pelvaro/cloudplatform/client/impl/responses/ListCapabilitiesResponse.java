/*
 * Holds a single Capability, not a list, in a package-private field read through getCapability.
 */
package com.pelvaro.cloudplatform.client.impl.responses;

import com.pelvaro.cloudplatform.model.Capability;

public class ListCapabilitiesResponse extends
		CloudStackResponse {

	Capability capability;

	public Capability getCapability() {
		return capability;
	}
	
}
