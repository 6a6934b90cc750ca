/*
 * Wraps a Hypervisor list; getHypervisors hands back the held reference, or null if unset.
 */
package com.pelvaro.cloudplatform.client.impl.responses;

import com.pelvaro.cloudplatform.model.Hypervisor;

import java.util.List;

public class ListHypervisorsResponse extends CloudStackResponse {

	private List<Hypervisor> hypervisors;

	public List<Hypervisor> getHypervisors() {
		return hypervisors;
	}

}
