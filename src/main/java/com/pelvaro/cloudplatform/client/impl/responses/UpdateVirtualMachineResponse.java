package com.pelvaro.cloudplatform.client.impl.responses;

import com.pelvaro.cloudplatform.model.VM;

/**
 * VM success response to handle the return value of a virtual machine update.
 *
 */
public class UpdateVirtualMachineResponse extends CloudStackResponse {
    /**
     * Read-only here; holds the VM as it stands after the update.
     */
    private VM virtualmachine;

    public VM getVirtualmachine() {
        return virtualmachine;
    }

}
