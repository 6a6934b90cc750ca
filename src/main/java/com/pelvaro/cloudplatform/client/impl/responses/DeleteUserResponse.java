/*
 * Declares no members; all of its state is inherited from CloudStackResponse.
 */
package com.pelvaro.cloudplatform.client.impl.responses;

public class DeleteUserResponse extends
		CloudStackResponse {

}
