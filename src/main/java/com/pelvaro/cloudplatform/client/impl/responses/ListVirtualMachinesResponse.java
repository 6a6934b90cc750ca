/*
 * Wraps a VM list; getVms and setVms are final, and setVms keeps the caller's List as given.
 */
package com.pelvaro.cloudplatform.client.impl.responses;

import com.pelvaro.cloudplatform.model.VM;

import java.util.List;

public class ListVirtualMachinesResponse extends CloudStackResponse {

	private List<VM> vms;

	public final List<VM> getVms() {
		return vms;
	}

	public final void setVms(List<VM> vms) {
		this.vms = vms;
	}

}
