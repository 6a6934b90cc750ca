/*
 * Empty subclass giving start-VM calls a distinct CloudStackAsyncResponse type.
 */
package com.pelvaro.cloudplatform.client.impl.responses;

public class StartVirtualMachineResponse extends CloudStackAsyncResponse {
}
