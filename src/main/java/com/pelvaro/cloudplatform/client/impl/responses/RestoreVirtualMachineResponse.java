/*
 * Empty subclass giving restore-VM calls a distinct CloudStackAsyncResponse type.
 */
package com.pelvaro.cloudplatform.client.impl.responses;

public class RestoreVirtualMachineResponse extends CloudStackAsyncResponse {
}
