/*
 * Empty subclass giving password-reset calls their own CloudStackAsyncResponse type.
 */
package com.pelvaro.cloudplatform.client.impl.responses;

public class ResetPasswordForVirtualMachineResponse extends CloudStackAsyncResponse {
}
