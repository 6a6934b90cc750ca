package com.pelvaro.cloudplatform.client.impl.responses;

import com.pelvaro.cloudplatform.model.VM;

/**
 * Reply to a recover call; holds the recovered VM, and nothing else beyond the CloudStackResponse
 * fields.
 */
public class RecoverVirtualMachineResponse extends CloudStackResponse {

	/** VirtualMachine (also called an instance) */
	private VM virtualmachine;
	
	
	/**
	 * @return the virtualmachine
	 */
	public final VM getVirtualmachine() {
		return virtualmachine;
	}

	/**
	 * @param virtualmachine the virtualmachine to set
	 */
	public final void setVirtualmachine(VM virtualmachine) {
		this.virtualmachine = virtualmachine;
	}
}
