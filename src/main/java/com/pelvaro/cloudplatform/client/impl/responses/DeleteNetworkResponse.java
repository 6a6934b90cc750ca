/*
 * Declares nothing itself; all members are inherited from CloudStackAsyncResponse.
 */
package com.pelvaro.cloudplatform.client.impl.responses;

public class DeleteNetworkResponse extends
		CloudStackAsyncResponse {

}
