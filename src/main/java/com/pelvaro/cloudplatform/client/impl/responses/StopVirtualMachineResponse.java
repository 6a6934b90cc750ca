/*
 * Empty subclass giving stop-VM calls a distinct CloudStackAsyncResponse type.
 */
package com.pelvaro.cloudplatform.client.impl.responses;

public class StopVirtualMachineResponse extends CloudStackAsyncResponse {
}
