/*
 * Empty subclass giving reboot-VM calls a distinct CloudStackAsyncResponse type.
 */
package com.pelvaro.cloudplatform.client.impl.responses;

public class RebootVirtualMachineResponse extends CloudStackAsyncResponse {
}
