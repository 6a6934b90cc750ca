/*
 * Holds one Account; getAccount hands it back as is, or null if unset.
 */
package com.pelvaro.cloudplatform.client.impl.responses;

import com.pelvaro.cloudplatform.model.Account;

public class CreateAccountResponse extends
		CloudStackResponse {

	private Account account;

	public Account getAccount() {
		return account;
	}
	
}
