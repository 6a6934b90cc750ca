/*
 * Holds one VM, returned as stored by getVirtualmachine, or null if never assigned.
 */
package com.pelvaro.cloudplatform.client.impl.responses;

import com.pelvaro.cloudplatform.model.VM;

public class ChangeServiceForVirtualMachineResponse extends
		CloudStackResponse {

	private VM virtualmachine;
	
	public VM getVirtualmachine() {
		return virtualmachine;
	}

}
